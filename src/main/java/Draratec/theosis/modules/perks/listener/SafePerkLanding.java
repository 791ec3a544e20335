/*
 * Finds a block-centred spot near an impact point where a body of a given width and height can
 * stand, and checks single spots. find walks square rings of radius 0, 1 and 2 around the impact
 * column. It tries six heights per column and returns the first candidate that safe accepts, or
 * null. The one-argument overloads use a default size of 0.62 wide and 1.80 tall.
 */
package draratec.theosis.modules.perks.listener;

import draratec.theosis.util.TheosisRegionOwnership;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

final class SafePerkLanding {
    private SafePerkLanding() {
    }

    static Location find(Location impact) {
        return find(impact, 0.62, 1.80);
    }

    static Location find(Location impact, double width, double height) {
        for (int radius = 0; radius <= 2; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // only the outer ring of the current radius
                    if (Math.max(Math.abs(x), Math.abs(z)) != radius) {
                        continue;
                    }
                    // Heights are tried in preference order: one and two blocks above the impact,
                    // the impact level, one and two below, then three above.
                    for (int y : new int[] {1, 2, 0, -1, -2, 3}) {
                        // Adding 0.5 centres the candidate on its block. Y is a whole number, so
                        // the feet sit on the top face of the block below. Yaw and pitch are kept
                        // from the impact.
                        Location candidate = new Location(
                                impact.getWorld(),
                                impact.getBlockX() + x + 0.5,
                                impact.getBlockY() + y,
                                impact.getBlockZ() + z + 0.5,
                                impact.getYaw(),
                                impact.getPitch()
                        );
                        if (safe(candidate, width, height)) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return null;
    }

    static boolean safe(Location location) {
        return safe(location, 0.62, 1.80);
    }

    static boolean safe(Location location, double width, double height) {
        World world = location.getWorld();
        // Positions at or below the minimum height, within two blocks of the maximum height, or
        // outside the world border are rejected outright.
        if (world == null
                || location.getY() <= world.getMinHeight()
                || location.getY() + 2 >= world.getMaxHeight()
                || !world.getWorldBorder().isInside(location)) return false;
        // Half the width is clamped to the range 0.1 to 2.0, and a 3x3 grid of corner, edge and
        // centre columns is sampled; the default gives 0.31.
        double half = Math.clamp(width / 2.0, 0.1, 2.0);
        for (double dx : new double[] {-half, 0, half}) {
            for (double dz : new double[] {-half, 0, half}) {
                // dy runs from -1 up to ceil(height) - 1. For height 1.80 that is -1, 0 and 1,
                // meaning the floor block and two body blocks.
                for (int dy = -1; dy < Math.ceil(Math.clamp(height, 0.1, 4.0)); dy++) {
                    Location check = location.clone().add(dx, dy, dz);
                    if (!world.isChunkLoaded(check.getBlockX() >> 4, check.getBlockZ() >> 4)
                            || !TheosisRegionOwnership.isOwned(check)) return false;
                    Block block = world.getBlockAt(check);
                    if (hazard(block.getType())) return false;
                    if (dy >= 0 && !block.isPassable()) return false;
                    if (dy < 0 && block.isPassable()) return false;
                    // The floor must be solid, and the top of its world-space bounding box must be
                    // within 0.01 of the feet height. For example, a full block at 63 tops out at
                    // 64 and matches feet at 64, while a bottom slab does not.
                    if (dy < 0 && Math.abs(block.getBoundingBox().getMaxY() - location.getY()) > 0.01) return false;
                }
            }
        }
        return true;
    }

    /**
     * A hazard anywhere in the checked volume, including the floor row, rejects the spot.
     */
    static boolean hazard(Material material) {
        return switch (material) {
            case LAVA, WATER, FIRE, SOUL_FIRE, MAGMA_BLOCK, CACTUS, POWDER_SNOW,
                 SWEET_BERRY_BUSH, WITHER_ROSE, CAMPFIRE, SOUL_CAMPFIRE, NETHER_PORTAL,
                 END_PORTAL, END_GATEWAY, POINTED_DRIPSTONE -> true;
            default -> false;
        };
    }
}
