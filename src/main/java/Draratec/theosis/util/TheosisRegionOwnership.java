/*
 * Picks one ownership backend when the class loads and routes every check through it after
 * rejecting null arguments. On servers with Paper's threaded-region classes, the regionized
 * backend asks the server; otherwise every check answers true.
 */
package draratec.theosis.util;

import java.lang.reflect.Constructor;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/**
 * Region ownership facade for code that observes or mutates live entities,
 * blocks or chunks. The backend keeps the same source compatible with Spigot,
 * where region ownership does not exist.
 */
public final class TheosisRegionOwnership {
    private static final RegionOwnershipBackend BACKEND = createBackend();

    private TheosisRegionOwnership() {}

    public static boolean isOwned(Entity entity) {
        // A null argument throws NullPointerException naming the parameter instead of reaching the
        // backend.
        return BACKEND.isOwned(Objects.requireNonNull(entity, "entity"));
    }

    public static boolean isOwned(Block block) {
        return BACKEND.isOwned(Objects.requireNonNull(block, "block"));
    }

    public static boolean isOwned(Location location) {
        return BACKEND.isOwned(Objects.requireNonNull(location, "location"));
    }

    public static boolean isOwned(World world, int chunkX, int chunkZ) {
        return BACKEND.isOwned(Objects.requireNonNull(world, "world"), chunkX, chunkZ);
    }

    private static RegionOwnershipBackend createBackend() {
        try {
            // Probes for a threaded-region class without initializing it; if it is absent,
            // ClassNotFoundException drops to the fallback.
            Class.forName("io.papermc.paper.threadedregions.scheduler.ScheduledTask", false,
                    TheosisRegionOwnership.class.getClassLoader());
            // Loading the backend by name keeps it from being linked unless the probe passed.
            Class<?> type = Class.forName("draratec.theosis.util.RegionizedRegionOwnershipBackend", true,
                    TheosisRegionOwnership.class.getClassLoader());
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RegionOwnershipBackend) constructor.newInstance();
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Any reflective or linkage failure falls back to the always-true backend.
            return SpigotOwnershipBackend.INSTANCE;
        }
    }

    /**
     * Every answer is true, so callers take their direct path; StationDisplayCleanup.retire, for
     * example, removes a display at once instead of scheduling it.
     */
    private enum SpigotOwnershipBackend implements RegionOwnershipBackend {
        INSTANCE;

        @Override
        public boolean isOwned(Entity entity) {
            return true;
        }

        @Override
        public boolean isOwned(Block block) {
            return true;
        }

        @Override
        public boolean isOwned(Location location) {
            return true;
        }

        @Override
        public boolean isOwned(World world, int chunkX, int chunkZ) {
            return true;
        }
    }
}
