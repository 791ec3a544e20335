/*
 * Platform-neutral scheduling contract covering global, region, entity and async tasks, each
 * returning a ScheduledTask for cancellation. Delays and periods are counted in server ticks;
 * Later variants run once after a delay, and Timer variants repeat after an initial delay.
 */
package draratec.theosis.util;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

interface SchedulerBackend {
    ScheduledTask global(Plugin plugin, Runnable runnable);

    ScheduledTask globalLater(Plugin plugin, Runnable runnable, long delayTicks);

    ScheduledTask globalTimer(Plugin plugin, Runnable runnable, long initialDelayTicks, long periodTicks);

    ScheduledTask region(Plugin plugin, Location location, Runnable runnable);

    ScheduledTask region(Plugin plugin, World world, int chunkX, int chunkZ, Runnable runnable);

    ScheduledTask regionLater(Plugin plugin, Location location, Runnable runnable, long delayTicks);

    ScheduledTask regionLater(Plugin plugin, World world, int chunkX, int chunkZ, Runnable runnable, long delayTicks);

    ScheduledTask regionTimer(Plugin plugin, Location location, Runnable runnable, long initialDelayTicks, long periodTicks);

    /**
     * Consumer variants receive a handle to their own timer on every run, so the task can stop
     * itself.
     */
    ScheduledTask regionTimer(Plugin plugin, Location location, Consumer<ScheduledTask> consumer, long initialDelayTicks, long periodTicks);

    ScheduledTask regionTimer(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> consumer, long initialDelayTicks, long periodTicks);

    /**
     * In the regionized backend, retired is passed to Paper as the callback for an entity retired
     * before the task runs.
     */
    ScheduledTask entity(Plugin plugin, Entity entity, Runnable runnable, Runnable retired);

    ScheduledTask entityLater(Plugin plugin, Entity entity, Runnable runnable, Runnable retired, long delayTicks);

    ScheduledTask entityTimer(Plugin plugin, Entity entity, Runnable runnable, long initialDelayTicks, long periodTicks);

    ScheduledTask entityTimer(Plugin plugin, Entity entity, Runnable runnable, Runnable retired, long initialDelayTicks, long periodTicks);

    ScheduledTask entityTimer(Plugin plugin, Entity entity, Consumer<ScheduledTask> consumer, long initialDelayTicks, long periodTicks);

    ScheduledTask async(Plugin plugin, Runnable runnable);

    /**
     * delayTicks is still in ticks here; the regionized backend converts it to milliseconds.
     */
    ScheduledTask asyncLater(Plugin plugin, Runnable runnable, long delayTicks);
}
