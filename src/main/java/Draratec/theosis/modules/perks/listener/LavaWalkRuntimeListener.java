/*
 * On each move into a new block by a player whose boots carry Lava Walk, it throttles per player
 * and picks a point ahead of the player. Over a disc whose radius grows with level, at three
 * heights, it turns lava into magma. By default only source lava with passable space above is
 * converted. Each converted block is scheduled to get its prior block data back after a delay if
 * it is still magma. A separate damage handler cancels hot-floor damage for anyone wearing such
 * boots when immunity is enabled.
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
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.data.Levelled;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Lava Walk (Boots):
 * - When walking with Lava Walk boots, lava *sources* beneath/ahead of the player
 *   are temporarily converted into magma blocks, which revert to lava after a delay.
 * - Grants immunity to hot floor (magma burn).
 */
public final class LavaWalkRuntimeListener implements Listener {

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Last processed move per player, in wall-clock ms; entries are never removed.
     */
    private final Map<UUID, Long> lastProcessMs = new ConcurrentHashMap<>();

    public LavaWalkRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (event.getTo() == null) return;
        // Moves inside the same block, such as turning the head, are ignored so conversion runs
        // only on block changes.
        if (event.getFrom().getBlockX() == event.getTo().getBlockX()
                && event.getFrom().getBlockY() == event.getTo().getBlockY()
                && event.getFrom().getBlockZ() == event.getTo().getBlockZ()) return;

        Player player = event.getPlayer();
        if (config.isPerkWorldDisabled(player.getWorld().getName())) return;
        if (config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) return;

        int level = getLavaWalkLevelFromBoots(player);
        if (level <= 0) return;

        long now = System.currentTimeMillis();
        Long prev = lastProcessMs.get(player.getUniqueId());
        long throttleMs = 35L;
        // Move events arriving within 35 ms of the last processed one are dropped.
        if (prev != null && now - prev < throttleMs) return;
        lastProcessMs.put(player.getUniqueId(), now);

        FileConfiguration configuration = config.perks();
        int radius = configuration.getInt("perks.registry.theosis:lava_walk.settings.radius_per_level." + level,
                level == 1 ? 2 : level == 2 ? 3 : 4);
        radius = Math.max(2, radius);

        // Delay before magma reverts, default 120 ticks; at least 1.
        int revertTicks = Math.max(1, config.perks().getInt("perks.registry.theosis:lava_walk.settings.revert_ticks", 120));

        boolean sourceLavaOnly = config.perks().getBoolean("perks.registry.theosis:lava_walk.settings.source_lava_only", true);

        Location center = computeAheadCenter(player, event);
        // Three layers are scanned: one and two blocks below the ahead point, and one below the
        // player's own feet. Lava under the player is converted as well as lava ahead.
        int[] yCandidates = new int[]{center.getBlockY() - 1, center.getBlockY() - 2, player.getLocation().getBlockY() - 1};

        for (int baseY : yCandidates) {
            convertLavaAround(player, center, baseY, radius, revertTicks, sourceLavaOnly);
        }
    }

    /**
     * The offset starts at 0.95 walking or 1.35 sprinting, adds 0.45 when airborne, and adds 0.12
     * per level above 1 capped at 0.35. A sprinting, airborne level 3 player is placed
     * 1.35+0.45+0.24 = 2.04 blocks ahead.
     */
    private Location computeAheadCenter(Player player, PlayerMoveEvent event) {
        Location to = event.getTo().clone();
        Vector move = event.getTo().toVector().subtract(event.getFrom().toVector());
        move.setY(0);

        Vector dir;
        if (move.lengthSquared() > 0.0001) {
            // Horizontal movement decides the direction; facing is only a fallback when the player
            // barely moved sideways.
            dir = move.normalize();
        } else {
            dir = to.getDirection().clone().setY(0);
            // Looking straight up or down leaves a zero vector, so the center becomes the player's
            // own position.
            if (dir.lengthSquared() > 0.0001) dir.normalize();
        }

        boolean sprinting = player.isSprinting();
        double forwardOffset = sprinting ? 1.35 : 0.95;
        if (!player.isOnGround()) forwardOffset += 0.45;

        int level = getLavaWalkLevelFromBoots(player);
        forwardOffset += Math.min(0.35, (level - 1) * 0.12);

        return to.add(dir.multiply(forwardOffset));
    }

    private void convertLavaAround(Player player, Location center, int baseY, int radius, int revertTicks, boolean sourceLavaOnly) {
        int cx = center.getBlockX();
        int cz = center.getBlockZ();

        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // Circle test: with radius 2, offset (2,0) is kept (4 ≤ 4) but (2,1) is skipped (5
                // > 4), giving 13 columns per layer.
                if ((x * x + z * z) > (radius * radius)) continue;

                Block lavaBlock = player.getWorld().getBlockAt(cx + x, baseY, cz + z);
                // Blocks that TheosisRegionOwnership.isOwned rejects are left alone.
                if (!TheosisRegionOwnership.isOwned(lavaBlock)) continue;
                if (lavaBlock.getType() != Material.LAVA) continue;
                if (sourceLavaOnly) {
                    var data = lavaBlock.getBlockData();
                    // Level 0 is a source block; flowing lava has a higher level and is skipped.
                    if (!(data instanceof Levelled levelled) || levelled.getLevel() != 0) continue;
                }
                Block above = lavaBlock.getRelative(0, 1, 0);
                if (!above.isPassable()) continue;

                // The exact prior data is captured so the revert restores the same lava state.
                var originalData = lavaBlock.getBlockData();
                // Physics is off, so neighbouring lava is not updated by the swap.
                lavaBlock.setType(Material.MAGMA_BLOCK, false);
                TheosisScheduler.regionLater(perksModule.plugin(), lavaBlock.getLocation(), () -> {
                    // Reverts only if still magma, so a block changed meanwhile is not
                    // overwritten. Magma is not lava, so later passes never re-convert it or
                    // extend its timer.
                    if (lavaBlock.getType() == Material.MAGMA_BLOCK) {
                        lavaBlock.setBlockData(originalData, false);
                    }
                }, revertTicks);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHotFloor(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        boolean hotFloor = event.getCause() == EntityDamageEvent.DamageCause.HOT_FLOOR;
        // A damage source whose type key is minecraft:hot_floor also counts when the cause alone
        // does not match.
        if (!hotFloor && event.getDamageSource() != null) {
            hotFloor = NamespacedKey.minecraft("hot_floor").equals(event.getDamageSource().getDamageType().getKey());
        }
        if (!hotFloor) return;

        boolean immunity = config.perks().getBoolean("perks.registry.theosis:lava_walk.settings.hot_floor_immunity", true);
        if (!immunity) return;

        int level = getLavaWalkLevelFromBoots(player);
        // Any level grants immunity; the level is not otherwise used here.
        if (level > 0) {
            event.setCancelled(true);
        }
    }

    /**
     * Returns the highest matching level on the boots, or 0 when the slot is empty or air.
     */
    private int getLavaWalkLevelFromBoots(Player player) {
        ItemStack boots = player.getInventory().getBoots();
        if (boots == null || boots.getType().isAir()) return 0;
        List<PerkInstance> perks = itemService.getPerks(boots);
        int max = 0;
        for (PerkInstance p : perks) {
            if (!p.perkId().equalsIgnoreCase("theosis:lava_walk")) continue;
            if (p.level() > max) max = p.level();
        }
        return max;
    }
}
