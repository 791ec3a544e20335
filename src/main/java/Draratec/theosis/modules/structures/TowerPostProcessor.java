/*
 * Rewrites block materials inside a placed structure's box using from/to rules read from the
 * structures config, spreading the work across repeated runs of a region timer. applyBudgeted
 * gathers the global rules first and then the tower's own rules. It walks the box with
 * BoundingCursor and handles at most a configured number of blocks per run, resuming wherever the
 * cursor stopped. Each run first checks that the world is still enabled and that every chunk of
 * the box is owned. The onDone callback runs when there is nothing to do, when the world becomes
 * disabled, or once the cursor is exhausted.
 */
package draratec.theosis.modules.structures;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Material;
import org.bukkit.block.Block;

public final class TowerPostProcessor {

    private final TheosisPlugin plugin;
    private final ConfigService config;

    public TowerPostProcessor(TheosisPlugin plugin, ConfigService config) {
        this.plugin = plugin;
        this.config = config;
    }

    public void applyBudgeted(String towerId, TowerPlacerService.PlacedStructure area, Runnable onDone) {
        // With no area or a disabled world, onDone runs at once and no timer is started.
        if (area == null || config.isWorldDisabled(area.origin())) {
            if (onDone != null) onDone.run();
            return;
        }

        List<ReplaceRule> rules = new ArrayList<>();
        // Global rules come first, and the loop below stops at the first match, so a global rule
        // wins over a tower rule with the same from material.
        rules.addAll(loadRules("structures.post.replace_global"));
        rules.addAll(loadRules("structures.towers." + towerId + ".post.replace"));
        if (rules.isEmpty()) {
            if (onDone != null) onDone.run();
            return;
        }

        // At least 500 blocks are handled per run even if the config asks for fewer, with 6000 as
        // the default. A 10x20x10 tower (2000 blocks) finishes in one run at the default, or in
        // four runs at the 500 floor.
        int budget = Math.max(500, config.structures().getInt("structures.performance.post_blocks_per_tick", 6000));
        BoundingCursor cursor = new BoundingCursor(area);

        TheosisScheduler.regionTimer(plugin, area.origin(), task -> {
            if (config.isWorldDisabled(area.origin())) {
                task.cancel();
                if (onDone != null) onDone.run();
                return;
            }
            // Wait until the whole footprint is owned by this region.
            if (!ownsFootprint(area)) return;
            int processed = 0;
            while (processed < budget && cursor.hasNext()) {
                CursorPos p = cursor.next();
                Block b = area.origin().getWorld().getBlockAt(p.x, p.y, p.z);

                Material m = b.getType();
                for (ReplaceRule r : rules) {
                    if (m == r.from) {
                        // The false argument skips physics updates, so replaced blocks do not
                        // disturb their neighbours in the middle of the scan.
                        b.setType(r.to, false);
                        break;
                    }
                }
                // Every visited block is counted, matched or not, so the budget limits blocks read
                // rather than blocks changed.
                processed++;
            }
            if (!cursor.hasNext()) {
                task.cancel();
                if (onDone != null) onDone.run();
            }
        }, 1L, 1L);
    }

    private boolean ownsFootprint(TowerPlacerService.PlacedStructure area) {
        if (area.origin().getWorld() == null) return false;
        for (int chunkX = area.minX() >> 4; chunkX <= area.maxX() >> 4; chunkX++) {
            for (int chunkZ = area.minZ() >> 4; chunkZ <= area.maxZ() >> 4; chunkZ++) {
                if (!TheosisRegionOwnership.isOwned(area.origin().getWorld(), chunkX, chunkZ)) return false;
            }
        }
        return true;
    }

    /**
     * Each entry needs from and to keys naming Material constants, case-insensitive. A missing key
     * becomes the string NULL, which Material.valueOf rejects, so that entry is dropped like any
     * other invalid one.
     */
    private List<ReplaceRule> loadRules(String path) {
        List<ReplaceRule> out = new ArrayList<>();
        List<Map<?, ?>> list = config.structures().getMapList(path);
        for (Map<?, ?> obj : list) {
            try {
                String fromS = String.valueOf(obj.get("from")).toUpperCase();
                String toS = String.valueOf(obj.get("to")).toUpperCase();
                Material from = Material.valueOf(fromS);
                Material to = Material.valueOf(toS);
                out.add(new ReplaceRule(from, to));
            } catch (Exception ignored) {
                // Skip invalid entries.
            }
        }
        return out;
    }

    private record ReplaceRule(Material from, Material to) {}
    private record CursorPos(int x, int y, int z) {}

    private static final class BoundingCursor {
        private final int minX, minY, minZ, maxX, maxY, maxZ;
        private int x, y, z;
        private boolean started = false;
        private boolean done = false;

        BoundingCursor(TowerPlacerService.PlacedStructure area) {
            this.minX = area.minX(); this.minY = area.minY(); this.minZ = area.minZ();
            this.maxX = area.maxX(); this.maxY = area.maxY(); this.maxZ = area.maxZ();
        }

        /**
         * The cursor is exhausted once it has returned the max corner, so a 1x1x1 box yields its
         * single position and then reports no more.
         */
        boolean hasNext() {
            if (done) return false;
            if (!started) return true;
            return !(x == maxX && y == maxY && z == maxZ);
        }

        /**
         * z advances fastest, then x, then y. Stepping past the max corner sets done and returns
         * the max corner again.
         */
        CursorPos next() {
            if (done) return null;
            if (!started) {
                started = true;
                x = minX; y = minY; z = minZ;
                return new CursorPos(x, y, z);
            }
            if (z < maxZ) z++;
            else {
                z = minZ;
                if (x < maxX) x++;
                else {
                    x = minX;
                    if (y < maxY) y++;
                    else done = true;
                }
            }
            if (done) return new CursorPos(maxX, maxY, maxZ);
            return new CursorPos(x, y, z);
        }
    }
}
