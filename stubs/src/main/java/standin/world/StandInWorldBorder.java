// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.world;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;

/** A square border around a centre; by default the vanilla maximum size. */
public final class StandInWorldBorder implements WorldBorder {
    private final World world;
    private double centerX;
    private double centerZ;
    private double size = 59999968;

    StandInWorldBorder(World world) {
        this.world = world;
    }

    /** Inside when in this border's world and within half the size of the centre on x and z. */
    @Override
    public boolean isInside(Location location) {
        if (location.getWorld() != null && location.getWorld() != world) {
            return false;
        }
        double half = size / 2;
        return location.getX() >= centerX - half && location.getX() < centerX + half
                && location.getZ() >= centerZ - half && location.getZ() < centerZ + half;
    }
}
