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

    @Override
    public double getSize() {
        return size;
    }

    @Override
    public void setSize(double newSize) {
        if (newSize < 1 || newSize > 59999968) {
            throw new IllegalArgumentException("Border size must be between 1 and 59999968: " + newSize);
        }
        this.size = newSize;
    }

    @Override
    public Location getCenter() {
        return new Location(world, centerX, 0, centerZ);
    }

    @Override
    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    @Override
    public void setCenter(Location location) {
        setCenter(location.getX(), location.getZ());
    }
}
