/*
 * Schedules plugin work through either a region- and entity-aware backend or a plain Bukkit
 * backend, chosen once when the class loads. Every public scheduling method null-checks its
 * arguments, clamps tick delays and periods to at least one, and hands the backend call to
 * schedule(). When the plugin is disabled, schedule() skips the call and returns a do-nothing
 * task. Callers keep the returned ScheduledTask and can pass it to cancel(), which tolerates null.
 */
package draratec.theosis.util;

import java.lang.reflect.Constructor;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

/** Small wrapper for Folia region/entity scheduling and Paper/Spigot global scheduling. */
public final class TheosisScheduler {
    /**
     * Set once during static initialization by createBackend(); every scheduling method and
     * isRegionized() read this same instance, so the backend choice never changes while the class
     * is loaded.
     */
    private static final SchedulerBackend BACKEND = createBackend();

    private TheosisScheduler() {
    }

    public static ScheduledTask global(Plugin plugin, Runnable runnable) {
        require(plugin, runnable);
        return schedule(plugin, () -> BACKEND.global(plugin, runnable));
    }

    /**
     * A delay of 0 or below is raised to 1 by ticks(), so globalLater(p, r, 0) runs after one tick
     * instead of being rejected.
     */
    public static ScheduledTask globalLater(Plugin plugin, Runnable runnable, long delayTicks) {
        require(plugin, runnable);
        return schedule(plugin, () -> BACKEND.globalLater(plugin, runnable, ticks(delayTicks)));
    }

    public static ScheduledTask globalTimer(Plugin plugin, Runnable runnable, long initialDelayTicks, long periodTicks) {
        require(plugin, runnable);
        return schedule(plugin, () -> BACKEND.globalTimer(plugin, runnable, ticks(initialDelayTicks), ticks(periodTicks)));
    }

    public static ScheduledTask region(Plugin plugin, Location location, Runnable runnable) {
        require(plugin, runnable);
        Objects.requireNonNull(location, "location");
        return schedule(plugin, () -> BACKEND.region(plugin, location, runnable));
    }

    public static ScheduledTask region(Plugin plugin, World world, int chunkX, int chunkZ, Runnable runnable) {
        require(plugin, runnable);
        Objects.requireNonNull(world, "world");
        return schedule(plugin, () -> BACKEND.region(plugin, world, chunkX, chunkZ, runnable));
    }

    public static ScheduledTask regionLater(Plugin plugin, Location location, Runnable runnable, long delayTicks) {
        require(plugin, runnable);
        Objects.requireNonNull(location, "location");
        return schedule(plugin, () -> BACKEND.regionLater(plugin, location, runnable, ticks(delayTicks)));
    }

    public static ScheduledTask regionLater(Plugin plugin, World world, int chunkX, int chunkZ, Runnable runnable, long delayTicks) {
        require(plugin, runnable);
        Objects.requireNonNull(world, "world");
        return schedule(plugin, () -> BACKEND.regionLater(plugin, world, chunkX, chunkZ, runnable, ticks(delayTicks)));
    }

    public static ScheduledTask regionTimer(Plugin plugin, Location location, Runnable runnable, long initialDelayTicks, long periodTicks) {
        require(plugin, runnable);
        Objects.requireNonNull(location, "location");
        return schedule(plugin, () -> BACKEND.regionTimer(plugin, location, runnable, ticks(initialDelayTicks), ticks(periodTicks)));
    }

    /**
     * Consumer variants hand the ScheduledTask itself to the body, so a repeating task can cancel
     * its own timer. They null-check plugin, location and consumer directly because require() only
     * accepts a Runnable.
     */
    public static ScheduledTask regionTimer(Plugin plugin, Location location, Consumer<ScheduledTask> consumer, long initialDelayTicks, long periodTicks) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(location, "location");
        Objects.requireNonNull(consumer, "consumer");
        return schedule(plugin, () -> BACKEND.regionTimer(plugin, location, consumer, ticks(initialDelayTicks), ticks(periodTicks)));
    }

    public static ScheduledTask regionTimer(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> consumer, long initialDelayTicks, long periodTicks) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(consumer, "consumer");
        return schedule(plugin, () -> BACKEND.regionTimer(plugin, world, chunkX, chunkZ, consumer, ticks(initialDelayTicks), ticks(periodTicks)));
    }

    public static ScheduledTask entity(Plugin plugin, Entity entity, Runnable runnable) {
        // Delegates with a null retired callback, so the backend receives null for it.
        return entity(plugin, entity, runnable, null);
    }

    public static ScheduledTask entity(Plugin plugin, Entity entity, Runnable runnable, Runnable retired) {
        require(plugin, runnable);
        Objects.requireNonNull(entity, "entity");
        return schedule(plugin, () -> BACKEND.entity(plugin, entity, runnable, retired));
    }

    public static ScheduledTask entityLater(Plugin plugin, Entity entity, Runnable runnable, long delayTicks) {
        return entityLater(plugin, entity, runnable, null, delayTicks);
    }

    public static ScheduledTask entityLater(Plugin plugin, Entity entity, Runnable runnable, Runnable retired, long delayTicks) {
        require(plugin, runnable);
        Objects.requireNonNull(entity, "entity");
        return schedule(plugin, () -> BACKEND.entityLater(plugin, entity, runnable, retired, ticks(delayTicks)));
    }

    public static ScheduledTask entityTimer(Plugin plugin, Entity entity, Runnable runnable, long initialDelayTicks, long periodTicks) {
        return entityTimer(plugin, entity, runnable, null, initialDelayTicks, periodTicks);
    }

    public static ScheduledTask entityTimer(Plugin plugin, Entity entity, Runnable runnable, Runnable retired, long initialDelayTicks, long periodTicks) {
        require(plugin, runnable);
        Objects.requireNonNull(entity, "entity");
        return schedule(plugin, () -> BACKEND.entityTimer(plugin, entity, runnable, retired, ticks(initialDelayTicks), ticks(periodTicks)));
    }

    public static ScheduledTask entityTimer(Plugin plugin, Entity entity, Consumer<ScheduledTask> consumer, long initialDelayTicks, long periodTicks) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(entity, "entity");
        Objects.requireNonNull(consumer, "consumer");
        return schedule(plugin, () -> BACKEND.entityTimer(plugin, entity, consumer, ticks(initialDelayTicks), ticks(periodTicks)));
    }

    public static ScheduledTask async(Plugin plugin, Runnable runnable) {
        require(plugin, runnable);
        return schedule(plugin, () -> BACKEND.async(plugin, runnable));
    }

    public static ScheduledTask asyncLater(Plugin plugin, Runnable runnable, long delayTicks) {
        require(plugin, runnable);
        return schedule(plugin, () -> BACKEND.asyncLater(plugin, runnable, ticks(delayTicks)));
    }

    /**
     * Schedules a separate entity task for each player online at the moment of the call, and each
     * task runs the consumer on that player alone. Players who join later are not included, and
     * the returned tasks are discarded, so they cannot be cancelled through this method.
     */
    public static void players(Plugin plugin, Consumer<Player> consumer) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(consumer, "consumer");
        for (Player player : Bukkit.getOnlinePlayers()) {
            entity(plugin, player, () -> consumer.accept(player));
        }
    }

    /**
     * Null is accepted and ignored, so a field that was never assigned a task can be passed
     * straight in.
     */
    public static void cancel(ScheduledTask task) {
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Identifies the backend by the name suffix of its runtime class, so this is true only when
     * createBackend() managed to build RegionizedSchedulerBackend.
     */
    public static boolean isRegionized() {
        return BACKEND.getClass().getName().endsWith(".RegionizedSchedulerBackend");
    }

    /**
     * Singleton that schedule() returns in place of a real task when the plugin is disabled; its
     * cancel() does nothing, so callers can cancel any result without checking which kind they
     * got.
     */
    private enum CancelledTask implements ScheduledTask {
        INSTANCE;

        @Override
        public void cancel() {
        }
    }

    /**
     * Loads the regionized backend only if the Paper threaded-regions ScheduledTask class is
     * present. Any reflective failure or linkage error at either step, such as that class being
     * absent, falls through to BukkitSchedulerBackend.
     */
    private static SchedulerBackend createBackend() {
        try {
            // Probes with initialize set to false because only the class's existence matters, so
            // none of its static initializers run here.
            Class.forName("io.papermc.paper.threadedregions.scheduler.ScheduledTask", false, TheosisScheduler.class.getClassLoader());
            Class<?> type = Class.forName("draratec.theosis.util.RegionizedSchedulerBackend", true, TheosisScheduler.class.getClassLoader());
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (SchedulerBackend) constructor.newInstance();
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return new BukkitSchedulerBackend();
        }
    }

    /**
     * The action is a Supplier so the backend is only touched after the enabled check passes.
     */
    private static ScheduledTask schedule(Plugin plugin, Supplier<ScheduledTask> action) {
        if (!plugin.isEnabled()) {
            return CancelledTask.INSTANCE;
        }
        try {
            return action.get();
        } catch (IllegalPluginAccessException ex) {
            if (!plugin.isEnabled()) {
                return CancelledTask.INSTANCE;
            }
            throw ex;
        }
    }

    private static void require(Plugin plugin, Runnable runnable) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(runnable, "runnable");
    }

    /**
     * Clamps delays and periods to a minimum of one tick: 0 and -5 both become 1, while 20 stays
     * 20.
     */
    private static long ticks(long ticks) {
        return Math.max(1L, ticks);
    }
}
