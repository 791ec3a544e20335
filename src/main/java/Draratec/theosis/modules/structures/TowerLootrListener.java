/*
 * Handles three events. Right-clicks and chunk loads move tower containers into the LootrPlugin
 * scheme through the bridge, and loot-generation events have their loot replaced with tower loot.
 * migrate re-prepares a marked container that the plugin reports as unregistered, or prepares a
 * filled, unmarked container in a chunk tagged with a tower id. On generation, the holder's spec
 * and a per-player seed drive StructureLootFiller into a scratch inventory, and its non-air items
 * become the event's loot.
 */
package draratec.theosis.modules.structures;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.LootGenerateEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.Lootable;

final class TowerLootrListener implements Listener {
    private final TheosisPlugin plugin;
    private final ConfigService config;
    private final StructureLootFiller filler;
    private final TowerLootrCompatibility bridge;
    /**
     * Limits the generation message to one log line per listener, even when events race.
     */
    private final AtomicBoolean generationLogged = new AtomicBoolean();

    TowerLootrListener(TheosisPlugin plugin, ConfigService config, StructureLootFiller filler, TowerLootrCompatibility bridge) {
        this.plugin = plugin;
        this.config = config;
        this.filler = filler;
        this.bridge = bridge;
    }

    /**
     * Runs at LOWEST and also for cancelled events, so migration happens before other handlers act
     * on the click. Only main-hand right-clicks qualify, so one click is not processed again for
     * the off hand.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onTowerContainerInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) return;
        Block block = event.getClickedBlock();
        if (block == null || !bridge.isActive(block.getWorld())) return;
        BlockState state = block.getState();
        if (!(state instanceof TileState) || !(state instanceof Lootable)) return;

        // Null outside tower chunks; migrate then handles only containers that are already marked.
        String towerId = bridge.recoverTowerId(state);
        if (migrate(state, towerId)) {
            plugin.getLogger().info("[Structures] Migrated tower loot container to LootrPlugin at " + formatLocation(state));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onTowerChunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();
        if (!bridge.isActive(chunk.getWorld())) return;
        String towerId = bridge.recoverTowerId(chunk);
        if (towerId == null) return;
        int migrated = 0;
        // Every tile entity in the chunk is tried; migrate rejects the ones that are not lootable.
        for (BlockState state : chunk.getTileEntities()) {
            if (migrate(state, towerId)) migrated++;
        }
        if (migrated > 0) {
            plugin.getLogger().info("[Structures] Migrated " + migrated + " tower loot container(s) to LootrPlugin in chunk "
                    + chunk.getWorld().getName() + ":" + chunk.getX() + "," + chunk.getZ());
        }
    }

    /**
     * Holders without a spec keep their normal loot. The capacity must be a positive multiple of
     * 9, such as 27 or 54, because Bukkit.createInventory with a null holder only accepts such
     * sizes.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLootrGenerate(LootGenerateEvent event) {
        InventoryHolder holder = event.getInventoryHolder();
        Optional<TowerLootrCompatibility.TowerLootSpec> found = bridge.findSpec(holder, event.getWorld());
        if (found.isEmpty()) return;
        TowerLootrCompatibility.TowerLootSpec spec = found.get();

        int capacity = resolveCapacity(holder);
        if (capacity <= 0 || capacity % 9 != 0) return;

        Player player = event.getEntity() instanceof Player foundPlayer ? foundPlayer : null;
        UUID playerId = player != null ? player.getUniqueId() : null;
        String locale = player != null ? player.getLocale() : config.defaultLocale();
        // Seeded per container and player, so the same player gets the same items from the same
        // container.
        Random random = new Random(bridge.playerSeed(spec, playerId));
        Inventory generated = Bukkit.createInventory(null, capacity);
        filler.populateTowerLoot(generated, spec.towerId(), spec.level(), event.getWorld(), random, locale);

        List<ItemStack> loot = new ArrayList<>();
        for (ItemStack item : generated.getStorageContents()) {
            if (item != null && item.getType() != Material.AIR) loot.add(item.clone());
        }
        event.setLoot(loot);
        if (generationLogged.compareAndSet(false, true)) {
            plugin.getLogger().info("[Structures] Generated per-player tower loot through LootrPlugin.");
        }
        // Only Lootr-class holders trigger removal of the trigger tables; plain block holders keep
        // their tables.
        if (TowerLootrCompatibility.LOOTR_HOLDER_CLASS.equals(holder.getClass().getName())) {
            bridge.clearPendingEmptyTables(spec.backingLocation());
        }
    }

    /**
     * Any runtime failure while reading the inventory returns -1, which the caller treats as
     * unsupported.
     */
    private int resolveCapacity(InventoryHolder holder) {
        try {
            Inventory inventory = holder.getInventory();
            return inventory != null ? inventory.getSize() : -1;
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /**
     * Returns true only when prepare succeeded. A marked container is re-prepared from its stored
     * spec only when its loot table is already gone and the plugin explicitly reports it
     * unregistered. An unmarked container needs a tower id and the filled flag, and it gets the
     * configured level and a location-derived seed.
     */
    boolean migrate(BlockState state, String towerId) {
        if (!(state instanceof TileState) || !(state instanceof Lootable)) return false;
        if (bridge.hasInstanceMarker(state)) {
            Optional<TowerLootrCompatibility.TowerLootSpec> existing = bridge.readSpec(state);
            if (existing.isEmpty()) return false;
            Lootable lootable = (Lootable) state;
            if (lootable.getLootTable() != null) return false;
            if (Boolean.FALSE.equals(bridge.isRegistered(state.getLocation()))) {
                TowerLootrCompatibility.TowerLootSpec spec = existing.get();
                return bridge.prepare(state, spec.towerId(), spec.level(), spec.seed());
            }
            return false;
        }
        if (towerId == null || !bridge.hasFilledMarker(state)) return false;
        int level = bridge.configuredLevel(towerId);
        long seed = bridge.stableSeed(state.getLocation(), towerId);
        return bridge.prepare(state, towerId, level, seed);
    }

    private String formatLocation(BlockState state) {
        return state.getWorld().getName() + ":" + state.getX() + "," + state.getY() + "," + state.getZ();
    }
}
