/*
 * Static block checks for placing and moving bosses: safeNearby samples random columns around a
 * point and scans downward for two air blocks over a solid, non-hazardous floor, while isSafeStand
 * tests one given spot with the same floor rule. Height limits keep results away from the world's
 * top and bottom and, in the Nether, below the roof.
 */
package Draratec.theosis.boss;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** Utilidades seguras para spawns y reubicaciones. */
public final class BossSafetyUtil {
    private BossSafetyUtil(){}

    public static boolean isAir(Material m) { return m.isAir(); }
    public static boolean isGoodFloor(Material m) {
        // Non-solid blocks fail first; the switch then rejects solid blocks that hurt or burn.
        if (!m.isSolid()) return false;
        return switch (m) {
            case LAVA, WATER, FIRE, SOUL_FIRE, CAMPFIRE, SOUL_CAMPFIRE, CACTUS, MAGMA_BLOCK -> false;
            default -> true;
        };
    }

    /** Busca una plataforma segura cercana con tope de altura seguro. */
    public static Location safeNearby(Location base, int min, int max){
        World w = base.getWorld(); if (w == null) return null;
        boolean isNether = (w.getEnvironment() == World.Environment.NETHER);
        // In the Nether the top is capped at 118 to stay under the roof; elsewhere it sits two
        // blocks below the build limit, leaving room for the head block.
        int maxY = isNether ? Math.min(118, w.getMaxHeight()-2) : (w.getMaxHeight()-2);
        int minY = Math.max(w.getMinHeight()+2, isNether ? 16 : (w.getMinHeight()+2));

        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        // Up to 24 random columns are tried; if none yields a stand, null is returned.
        for(int tries=0; tries<24; tries++){
            int dx = rnd.nextInt(-max, max+1);
            int dz = rnd.nextInt(-max, max+1);
            // Columns closer than min by Manhattan distance are skipped; e.g. with min 10, dx 3
            // and dz 4 give 7 and are rejected.
            if (Math.abs(dx)+Math.abs(dz) < min) continue;

            int x = base.getBlockX()+dx, z = base.getBlockZ()+dz;
            // The scan starts at most 8 blocks above the base and goes down to minY, so the first
            // hit is the highest stand in that band.
            int startY = Math.min(maxY, base.getBlockY() + 8);
            for(int y=startY; y>=minY; y--){
                Material bAir1 = w.getBlockAt(x,y,z).getType();
                Material bAir2 = w.getBlockAt(x,y+1,z).getType();
                Material bDown = w.getBlockAt(x,y-1,z).getType();
                if (isAir(bAir1) && isAir(bAir2) && isGoodFloor(bDown)){
                    if (isNether && y >= 119) continue;
                    return new Location(w, x+0.5, y, z+0.5);
                }
            }
        }
        return null;
    }

    public static boolean isSafeStand(Location loc){
        if (loc == null || loc.getWorld() == null) return false;
        World w = loc.getWorld();
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        // Rejects spots within one block of the bottom or two of the top, where the floor or head
        // block would fall outside the world.
        if (y <= w.getMinHeight()+1) return false;
        if (y >= w.getMaxHeight()-2) return false;
        Material feet = w.getBlockAt(x, y, z).getType();
        Material head = w.getBlockAt(x, y+1, z).getType();
        Material floor= w.getBlockAt(x, y-1, z).getType();
        return feet.isAir() && head.isAir() && isGoodFloor(floor);
    }
}
