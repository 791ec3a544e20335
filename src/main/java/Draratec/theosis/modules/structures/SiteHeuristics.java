package draratec.theosis.modules.structures;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * SiteHeuristics
 * <p>
 * Helper methods to detect player-made blocks and Nether floor candidates
 * for the structures module. Keep this small and side-effect free.
 */
public final class SiteHeuristics {

    /**
     * Static helpers only; never instantiated.
     */
    private SiteHeuristics() {}

    /**
     * Heuristic: does this material look like a player-made/detail block we don't want to replace?
     * Matches material names against a fixed list of building, utility and redstone name fragments.
     * Null and air are never considered player-made.
     */
    public static boolean looksPlayerMade(Material m) {
        if (m == null) return false;
        if (m.isAir()) return false;

        // Matches substrings of the enum name, so each fragment covers every variant that contains
        // it, such as any *_STAIRS or *_SLAB. Order is irrelevant because any hit returns true.
        String n = m.name();
        if (n.contains("PLANKS")) return true;
        if (n.contains("BRICKS")) return true;
        if (n.contains("CONCRETE")) return true;
        if (n.contains("TERRACOTTA")) return true;
        if (n.contains("GLASS")) return true;
        if (n.contains("WOOL")) return true;
        if (n.contains("STAIRS")) return true;
        if (n.contains("SLAB")) return true;
        if (n.contains("FENCE")) return true;
        if (n.contains("WALL")) return true;
        if (n.contains("LANTERN")) return true;
        if (n.contains("TORCH")) return true;
        if (n.contains("CAMPFIRE")) return true;
        if (n.contains("CHEST")) return true;
        if (n.contains("BARREL")) return true;
        if (n.contains("FURNACE")) return true;
        if (n.contains("SMOKER")) return true;
        if (n.contains("BLAST_FURNACE")) return true;
        if (n.contains("CRAFTING_TABLE")) return true;
        if (n.contains("DOOR")) return true;
        if (n.contains("TRAPDOOR")) return true;
        if (n.contains("BED") && m != Material.BEDROCK) return true;
        if (n.contains("REDSTONE")) return true;
        if (n.contains("PISTON")) return true;
        if (n.contains("OBSERVER")) return true;
        if (n.contains("DISPENSER")) return true;
        if (n.contains("DROPPER")) return true;
        if (n.contains("HOPPER")) return true;

        return false;
    }

    private static final int NETHER_MIN_SCAN_Y = 28;
    private static final int NETHER_MAX_SCAN_Y = 100;
    private static final int NETHER_REQUIRED_HEADROOM = 3;

    /**
     * Scans a Nether column from the top down and finds the first solid floor Y that currently exposes
     * {@link #NETHER_REQUIRED_HEADROOM} blocks of open headroom (air or fire). The returned coordinate is the
     * floor block itself so callers can build from {@code floorY + 1}.
     *
     * @return floor Y or -1 if no candidate column qualifies.
     */
    public static int getNetherSurface(World world, int x, int z) {
        // Keeps the scan 4 above the world floor and 8 below its ceiling, then narrows it to
        // 28..100. With min height 0 and max height 256 that gives max(4, 28) = 28 and min(248,
        // 100) = 100.
        int minY = Math.max(world.getMinHeight() + 4, NETHER_MIN_SCAN_Y);
        int maxY = Math.min(world.getMaxHeight() - 8, NETHER_MAX_SCAN_Y);

        // Top-down, so the highest qualifying floor in the window wins and lower candidates are
        // never examined.
        for (int y = maxY; y >= minY; y--) {
            Block base = world.getBlockAt(x, y, z);
            Material floor = base.getType();
            if (!isValidNetherFloor(floor)) continue;
            if (hasHeadroom(world, x, y, z, NETHER_REQUIRED_HEADROOM)) return y;
        }
        return -1;
    }

    private static boolean isValidNetherFloor(Material type) {
        // isSolid already rules out air, fire and liquids. Bedrock is excluded explicitly so
        // bedrock layers never count as a floor.
        if (!type.isSolid()) return false;
        return type != Material.BEDROCK && type != Material.LAVA && type != Material.WATER;
    }

    /**
     * Checks y+1 through y+blocks inclusive. One non-open block fails this y, and the caller keeps
     * scanning downward.
     */
    private static boolean hasHeadroom(World world, int x, int y, int z, int blocks) {
        for (int dy = 1; dy <= blocks; dy++) {
            Material type = world.getBlockAt(x, y + dy, z).getType();
            if (!isOpenSpace(type)) return false;
        }
        return true;
    }

    /**
     * Fire and soul fire count as open, so a burning floor still qualifies. Anything else, liquids
     * included, blocks the headroom.
     */
    private static boolean isOpenSpace(Material type) {
        return type == Material.AIR
                || type == Material.CAVE_AIR
                || type == Material.VOID_AIR
                || type == Material.FIRE
                || type == Material.SOUL_FIRE;
    }
}
