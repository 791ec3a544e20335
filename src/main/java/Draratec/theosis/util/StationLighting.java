/*
 * Samples the block and sky light at a station position and its six face neighbours, keeps the
 * brightest value of each, and turns them into display brightness.
 */
package draratec.theosis.util;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Display;

final class StationLighting {
    private static final int[][] OFFSETS = {
            {0, 0, 0},
            {1, 0, 0}, {-1, 0, 0},
            {0, 1, 0}, {0, -1, 0},
            {0, 0, 1}, {0, 0, -1}
    };

    record Levels(int block, int sky) {
        Display.Brightness brightness(boolean luminous) {
            // Luminous displays get at least block light 6: a sampled 2 becomes 6, while 10 stays
            // 10.
            return new Display.Brightness(luminous ? Math.max(6, block) : block, sky);
        }
    }

    static Levels sample(Location origin) {
        World world = origin.getWorld();
        int block = 0;
        int sky = 0;
        for (int[] offset : OFFSETS) {
            int x = origin.getBlockX() + offset[0];
            int y = origin.getBlockY() + offset[1];
            int z = origin.getBlockZ() + offset[2];
            // Out-of-height blocks and blocks in unloaded or unowned chunks are skipped; if all
            // seven are skipped, both levels stay 0.
            if (y < world.getMinHeight() || y >= world.getMaxHeight()
                    || !world.isChunkLoaded(x >> 4, z >> 4)
                    || !TheosisRegionOwnership.isOwned(world, x >> 4, z >> 4)) continue;
            Block sample = world.getBlockAt(x, y, z);
            block = Math.max(block, sample.getLightFromBlocks());
            sky = Math.max(sky, sample.getLightFromSky());
        }
        return new Levels(block, sky);
    }

    private StationLighting() {}
}
