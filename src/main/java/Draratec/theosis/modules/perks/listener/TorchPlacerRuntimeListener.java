/*
 * Lets a tool with the torch_placer perk place a floor or wall torch on right-click and then keeps
 * those torches from yielding torch items. onInteract checks config, cooldown, region and target,
 * then calls placeTorch, which sets the block and fires a BlockPlaceEvent that can veto it. On
 * success it marks the torch with plugin metadata, starts a per-player cooldown and wears the
 * tool. The break, drop and physics handlers act only on marked torches: they clear drops and
 * record a short time window keyed by world and block position. onItemSpawn then removes a torch
 * item that appears in that block inside the window. Two concurrent maps hold the shared state,
 * player cooldown deadlines and suppression deadlines.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.PerkItemWear;
import draratec.theosis.util.TheosisRegionOwnership;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;

/**
 * theosis:torch_placer
 *
 * Right-click a face of a block while holding this item -> place (wall/floor) torch.
 *
 * - Tracks placed torches with metadata and suppresses their drops on break.
 * - Suppression window prevents same-tick BlockDropItemEvent from spawning extra TORCH.
 */
public final class TorchPlacerRuntimeListener implements Listener {

    /**
     * Metadata key set on blocks holding a torch placed by this perk; the value is owned by the
     * plugin from perksModule.
     */
    private static final String META_KEY = "theosis_torch_placer_torch";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    /**
     * Player UUID to the absolute time in milliseconds at which the cooldown ends.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * "world:x:y:z" key to the time in milliseconds until which torch items spawning in that block
     * are removed.
     */
    private final Map<String, Long> suppressTorchDropAt = new ConcurrentHashMap<>();

    public TorchPlacerRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * Runs even for cancelled events, but stops if item use in hand is already denied.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInteract(PlayerInteractEvent e) {
        // Right-clicks fire once per hand; only the main-hand event is handled so one click never
        // places two torches.
        if (e.getHand() != EquipmentSlot.HAND) return;

        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (e.useItemInHand() == Event.Result.DENY) return;

        Player p = e.getPlayer();
        if (p.getGameMode() == GameMode.SPECTATOR) return;

        final boolean requireNotSneaking = config.perks()
                .getBoolean("perks.registry.theosis:torch_placer.settings.require_not_sneaking", true);
        if (requireNotSneaking && p.isSneaking()) return;

        if (config.isPerkWorldDisabled(p.getWorld().getName())) return;
        if (config.perks().getStringList("perks.disabled_worlds").contains(p.getWorld().getName())) return;
        if (!config.perks().getBoolean("perks.registry.theosis:torch_placer.enabled", true)) return;

        ItemStack tool = p.getInventory().getItemInMainHand();
        if (tool == null || tool.getType().isAir()) return;

        // Must be a Theosis item with the perk
        if (!hasTorchPlacer(tool)) return;

        // Cooldown
        final long now = System.currentTimeMillis();
        final long cooldownMs = Math.max(0L, config.perks()
                .getLong("perks.registry.theosis:torch_placer.settings.cooldown_ms", 2000L));
        // A deadline still in the future cancels the whole interaction. Since this runs before the
        // interactable check, the tool also cannot open containers during the cooldown.
        if (cooldownMs > 0) {
            long until = cooldowns.getOrDefault(p.getUniqueId(), 0L);
            if (now < until) {
                e.setCancelled(true);
                e.setUseInteractedBlock(Event.Result.DENY);
                e.setUseItemInHand(Event.Result.DENY);
                return;
            }
        }

        Block clicked = e.getClickedBlock();
        if (clicked == null) return;

        // Optional: don't mess with container/interactables
        boolean ignoreInteractables = config.perks()
                .getBoolean("perks.registry.theosis:torch_placer.settings.ignore_interactable_blocks", true);
        if (ignoreInteractables && clicked.getType().isInteractable()) return;

        BlockFace face = e.getBlockFace();
        // The torch goes into the block next to the clicked face, which must be air.
        Block target = clicked.getRelative(face);
        if (!TheosisRegionOwnership.isOwned(target)) return;

        if (!target.getType().isAir()) return;

        // Optional torch in inventory
        boolean consumeTorch = config.perks()
                .getBoolean("perks.registry.theosis:torch_placer.settings.consume_torch_item", false);
        ItemStack torchToConsume = null;
        // Creative players never use up a torch; otherwise a torch must be found first, but it is
        // only removed after placement succeeds.
        if (consumeTorch && p.getGameMode() != GameMode.CREATIVE) {
            torchToConsume = findTorchInInventory(p);
            if (torchToConsume == null) return;
        }

        // The click is cancelled before placing so vanilla item use does not also happen; a failed
        // placement leaves it cancelled with no cooldown and no wear.
        e.setCancelled(true);
        e.setUseInteractedBlock(Event.Result.DENY);
        e.setUseItemInHand(Event.Result.DENY);

        // placeTorch fires its own BlockPlaceEvent, which onPlaceClearMark answers by clearing the
        // mark, so marking has to come after it returns.
        if (!placeTorch(p, tool, target, clicked, face)) return;

        if (torchToConsume != null) {
            torchToConsume.setAmount(torchToConsume.getAmount() - 1);
        }

        // Mark the torch so its drop behaviour can be managed later.
        markTorch(target);

        // The cooldown is stored as a deadline, e.g. now + 2000 ms with the default.
        if (cooldownMs > 0) cooldowns.put(p.getUniqueId(), now + cooldownMs);

        // Wear item
        int durabilityCost = Math.max(0, config.perks()
                .getInt("perks.registry.theosis:torch_placer.settings.durability_cost", 2));
        org.bukkit.inventory.EquipmentSlot slot = org.bukkit.inventory.EquipmentSlot.HAND;
        // Tool wear defaults to 2 and is clamped to at least 0.
        PerkItemWear.damage(p, slot, tool, durabilityCost);

        if (config.perks().getBoolean("perks.registry.theosis:torch_placer.settings.play_sound", true)) {
            p.playSound(p, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.35f, 1.25f);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreakTorch(BlockBreakEvent e) {
        if (ExpeditionBlockOps.probing()) {
            return;
        }
        Material t = e.getBlock().getType();
        if (!isAnyTorch(t)) return;

        // Only touch torches we placed (or explicitly marked)
        if (!isMarkedTorch(e.getBlock())) return;
        if (!shouldSuppressMarkedTorchDrops()) return;

        // Remember to suppress drop events that may fire later in the same tick.
        rememberSuppressDrop(e.getBlock());
        clearTorchMark(e.getBlock());
        // Stops the block's normal drop; the remembered window catches torch items that spawn
        // later.
        e.setDropItems(false);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlaceClearMark(BlockPlaceEvent e) {
        // A newly placed block starts unmarked; the torch placer marks its own torch afterwards.
        clearTorchMark(e.getBlock());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTorchDrop(BlockDropItemEvent e) {
        // The block state holds the block as it was before breaking, so a torch is still seen
        // here.
        Material t = e.getBlockState().getType();
        if (!isAnyTorch(t)) return;

        Block b = e.getBlockState().getBlock();
        if (!isMarkedTorch(b)) return;
        if (!shouldSuppressMarkedTorchDrops()) return;

        rememberSuppressDrop(b);
        clearTorchMark(b);
        // Emptying the list means the broken torch drops nothing.
        e.getItems().clear();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTorchPhysics(BlockPhysicsEvent e) {
        Block b = e.getBlock();
        Material type = b.getType();
        if (!isAnyTorch(type)) return;
        if (!isMarkedTorch(b)) return;
        if (!shouldSuppressMarkedTorchDrops()) return;

        // Only fix unsupported torches. If supported, keep normal behavior.
        if (canTorchStay(b)) {
            return;
        }

        rememberSuppressDrop(b);
        clearTorchMark(b);
        // The torch is set to air without physics and the event is cancelled, so the unsupported
        // torch vanishes instead of popping off as an item.
        b.setType(Material.AIR, false);
        e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent e) {
        Item item = e.getEntity();
        ItemStack stack = item.getItemStack();
        // Only plain TORCH items are checked, the item form that both torch blocks drop.
        if (stack == null || stack.getType() != Material.TORCH) {
            return;
        }
        cleanupSuppressionMap();
        // The key uses the block the item spawned in, so only an item inside the remembered block
        // is matched.
        String key = key(
                item.getLocation().getWorld().getName(),
                item.getLocation().getBlockX(),
                item.getLocation().getBlockY(),
                item.getLocation().getBlockZ()
        );
        Long until = suppressTorchDropAt.get(key);
        if (until == null) {
            return;
        }
        // The entry is removed either way, so one remembered block removes at most one torch item.
        if (System.currentTimeMillis() <= until) {
            item.remove();
            suppressTorchDropAt.remove(key);
        } else {
            suppressTorchDropAt.remove(key);
        }
    }

    // --- Helpers ---

    private boolean hasTorchPlacer(ItemStack item) {
        java.util.List<PerkInstance> perks = itemService.getPerks(item);
        for (PerkInstance p : perks) {
            if (p.perkId().equalsIgnoreCase("theosis:torch_placer")) return true;
        }
        return false;
    }

    /**
     * Returns true only when the torch stays in place; every false path inside the try block puts
     * the old block state back.
     */
    private boolean placeTorch(Player player, ItemStack tool, Block where, Block against, BlockFace face) {
        // A torch cannot hang from the bottom face of a block.
        if (face == BlockFace.DOWN) return false;

        final BlockState previousState = where.getState();
        boolean accepted = false;
        try {
            // Both block changes skip physics, so the new torch does not pop before the place
            // event has been checked.
            if (face == BlockFace.UP) {
                where.setType(Material.TORCH, false);
            } else {
                BlockData wallData = org.bukkit.Bukkit.createBlockData(Material.WALL_TORCH);
                if (!(wallData instanceof Directional dir)) {
                    return false;
                }

                // WALL_TORCH facing = direction the torch points AWAY from the wall it is attached to.
                dir.setFacing(face);
                where.setBlockData(dir, false);
            }

            // Fire a BlockPlaceEvent so region protection plugins can cancel it.
            BlockPlaceEvent ev = new BlockPlaceEvent(where, previousState, against, tool.clone(), player, true, org.bukkit.inventory.EquipmentSlot.HAND);
            Bukkit.getPluginManager().callEvent(ev);
            // Placement needs the event to be uncancelled and canBuild to stay true.
            accepted = !ev.isCancelled() && ev.canBuild();
            return accepted;
        } finally {
            if (!accepted) {
                // Forces the previous state back without physics.
                previousState.update(true, false);
            }
        }
    }

    private void markTorch(Block b) {
        b.setMetadata(META_KEY, new FixedMetadataValue(perksModule.plugin(), true));
    }

    private void clearTorchMark(Block b) {
        b.removeMetadata(META_KEY, perksModule.plugin());
    }

    private boolean isMarkedTorch(Block b) {
        return b.hasMetadata(META_KEY);
    }

    private boolean isAnyTorch(Material m) {
        return m == Material.TORCH || m == Material.WALL_TORCH;
    }

    private boolean shouldSuppressMarkedTorchDrops() {
        return config.perks()
                .getBoolean("perks.registry.theosis:torch_placer.settings.suppress_marked_torch_drops", true);
    }

    /**
     * A floor torch needs a solid block below it; a wall torch needs a solid block opposite its
     * facing. Either support must also pass TheosisRegionOwnership.isOwned, or the torch counts as
     * unsupported.
     */
    private boolean canTorchStay(Block torchBlock) {
        Material m = torchBlock.getType();
        if (!isAnyTorch(m)) return false;
        if (torchBlock.isLiquid()) return false;
        if (m == Material.TORCH) {
            Block below = torchBlock.getRelative(BlockFace.DOWN);
            return TheosisRegionOwnership.isOwned(below) && below.getType().isSolid();
        }

        BlockData data = torchBlock.getBlockData();
        if (!(data instanceof Directional dir)) {
            return false;
        }
        BlockFace facing = dir.getFacing();
        Block support = torchBlock.getRelative(facing.getOppositeFace());
        return TheosisRegionOwnership.isOwned(support) && support.getType().isSolid();
    }

    /**
     * The off-hand is searched before the storage slots; the stack found here is the one
     * decremented after placement.
     */
    private ItemStack findTorchInInventory(Player p) {
        ItemStack off = p.getInventory().getItemInOffHand();
        if (off != null && off.getType() == Material.TORCH && off.getAmount() > 0) return off;
        for (ItemStack it : p.getInventory().getStorageContents()) {
            if (it == null) continue;
            if (it.getType() == Material.TORCH && it.getAmount() > 0) return it;
        }
        return null;
    }

    private void rememberSuppressDrop(Block b) {
        long now = System.currentTimeMillis();
        // The window is at least 250 ms and 1500 ms by default, so a break at time T covers spawns
        // until T + 1500.
        long ttl = Math.max(250L, config.perks()
                .getLong("perks.registry.theosis:torch_placer.settings.drop_suppress_window_ms", 1500L));

        String world = b.getWorld().getName();
        int x = b.getX();
        int y = b.getY();
        int z = b.getZ();

        // Only the torch's own block is covered, so torch items spawning in neighbouring blocks
        // are left alone.
        suppressTorchDropAt.put(key(world, x, y, z), now + ttl);
    }

    private void cleanupSuppressionMap() {
        long now = System.currentTimeMillis();
        // Drops only entries whose deadline is already past; a deadline equal to now survives,
        // matching the <= check in onItemSpawn.
        suppressTorchDropAt.entrySet().removeIf(en -> en.getValue() < now);
    }

    private String key(String world, int x, int y, int z) {
        // Produces keys such as "world:10:64:-3".
        return world + ":" + x + ":" + y + ":" + z;
    }
}
