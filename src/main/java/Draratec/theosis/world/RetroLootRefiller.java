/*
 * Fills eligible, empty containers found in loading chunks with plugin-generated gear, at most
 * once per container. onChunkLoad passes each tile entity through a chain of checks: it must be a
 * container with its own data store, carry the eligibility mark, lack a done mark, have no pending
 * loot table, and be empty. Survivors roll the configured chance, and a done mark is written
 * whether the roll fails or the container is filled. generateFor picks a rarity from dimension
 * weights via rollWeighted, then a tool, weapon or armor piece from WorldLootTiny, all sharing the
 * single rng.
 */
package Draratec.theosis.world;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.model.Rarity;

import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Container;
import org.bukkit.block.TileState;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.Lootable;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class RetroLootRefiller implements Listener {
    private final TheosisPlugin plugin;
    /**
     * One generator is shared by the chance roll, the item count, and the tier and kind picks.
     */
    private final Random rng = new Random();

    // PDC: marca de contenedores elegibles para el “relleno retro”
    private final NamespacedKey KEY_RETRO_ELIGIBLE;

    public RetroLootRefiller(TheosisPlugin plugin) {
        this.plugin = plugin;
        this.KEY_RETRO_ELIGIBLE = new NamespacedKey(plugin, "retro_eligible");
    }

    public void register() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info("[RetroLoot] listener ON");
    }

    /**
     * Runs at MONITOR priority, after other listeners have seen the chunk load, and only for
     * uncancelled events.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkLoad(ChunkLoadEvent e) {
        // Si está deshabilitado por config, salir
        if (!plugin.getConfig().getBoolean("world_loot.retrofill.enabled", true))
            return;

        final Chunk chunk = e.getChunk();
        final var env = chunk.getWorld().getEnvironment();

        // Leer rangos por contenedor desde config "world_loot"
        final int perMin = plugin.getConfig().getInt("world_loot.per_container.min", 1);
        final int perMax = plugin.getConfig().getInt("world_loot.per_container.max", 2);
        // Settings are read on every chunk load, so config changes apply to the next chunk.
        double chance = plugin.getConfig().getDouble("world_loot.retrofill.chance_per_container", 0.25);

        for (var tile : chunk.getTileEntities()) {
            if (!(tile instanceof Container cont))
                continue;

            // Solo los TileState tienen PDC propio
            if (!(tile instanceof TileState ts))
                continue;

            // Usamos el PDC del TileState
            PersistentDataContainer pdc = ts.getPersistentDataContainer();

            // 0) marcador de elegibilidad
            if (!pdc.has(KEY_RETRO_ELIGIBLE, PersistentDataType.BYTE))
                continue;

            // 1) si ya fue retro-filleado o es Lootable con table, no tocar
            if (pdc.has(DataKeys.RETRO_LOOT_DONE, PersistentDataType.BYTE))
                continue;
            if (tile instanceof Lootable loot && loot.hasLootTable())
                continue;

            var inv = cont.getInventory();
            if (!isEmpty(inv))
                continue;

            // 2) chance
            if (rng.nextDouble() > chance) {
                // A failed roll still marks the container done, so each eligible container gets
                // only one chance. With a chance of 0.25, a roll of 0.30 leaves the container
                // empty for good.
                pdc.set(DataKeys.RETRO_LOOT_DONE, PersistentDataType.BYTE, (byte) 1);
                ts.update();
                continue;
            }

            // 3) rellenar ítems (propios del plugin)
            int count = randBetween(perMin, perMax);
            for (int i = 0; i < count; i++) {
                var it = generateFor(env);
                if (it != null && it.getType() != Material.AIR) {
                    // Items go into the block-state snapshot, which ts.update() writes back
                    // together with the done mark. Anything that does not fit drops at the block's
                    // center.
                    var leftover = cont.getSnapshotInventory().addItem(it);
                    leftover.values().forEach(rest -> tile.getWorld()
                            .dropItemNaturally(tile.getLocation().add(0.5, 0.5, 0.5), rest));
                }
            }

            pdc.set(DataKeys.RETRO_LOOT_DONE, PersistentDataType.BYTE, (byte) 1);
            ts.update();
        }
    }

    private boolean isEmpty(Inventory inv) {
        for (ItemStack it : inv.getContents())
            if (it != null && it.getType() != Material.AIR)
                return false;
        return true;
    }

    private int randBetween(int a, int b) {
        // Reversed bounds collapse to the first argument, so (3,1) yields 3. Otherwise the result
        // is uniform over [a, b] inclusive.
        if (b < a)
            return a;
        return a + rng.nextInt(b - a + 1);
    }

    private ItemStack generateFor(World.Environment env) {
        final Rarity tier = switch (env) {
            // Weights are indexed by Rarity.values() order. The Overworld row 6/5/1/0/0 sums to
            // 12.
            case NETHER -> rollWeighted(new int[] { 0, 6, 5, 3, 0 });
            case THE_END -> rollWeighted(new int[] { 0, 0, 5, 7, 4 });
            default -> rollWeighted(new int[] { 6, 5, 1, 0, 0 });
        };

        // The item kind splits 40% tool, 40% weapon and 20% armor.
        double t = rng.nextDouble();
        if (t < 0.40)
            return WorldLootTiny.makeTool(tier, env, plugin);
        if (t < 0.80)
            return WorldLootTiny.makeWeapon(tier, plugin);
        return WorldLootTiny.makeArmor(tier, plugin);
    }

    private Rarity rollWeighted(int[] w) {
        int total = 0;
        for (int x : w)
            total += x;
        // x is uniform in 1..total, and the method returns the first index whose running sum
        // reaches it. For weights 6/5/1, x of 1–6 picks index 0, 7–11 picks index 1, and 12 picks
        // index 2. An all-zero row gives x = 1, nothing matches, and COMMON is returned.
        int x = rng.nextInt(Math.max(1, total)) + 1;
        int acc = 0;
        Rarity[] rs = Rarity.values();
        for (int i = 0; i < w.length; i++) {
            acc += w[i];
            if (x <= acc)
                return rs[i];
        }
        return Rarity.COMMON;
    }
}
