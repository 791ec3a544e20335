/*
 * Runs tasks through Paper's threaded-region schedulers: global work on the global region
 * scheduler, location and chunk work on the region scheduler, entity work on the entity's own
 * scheduler, and background work on the async scheduler. Every Paper task that comes back goes
 * through wrap, so callers only ever hold the project's cancel-only ScheduledTask. Runnable-based
 * methods discard the Paper task argument. The Consumer-based timers hand a wrapped handle to the
 * callback, so a repeating task can cancel itself from inside its body.
 */
package draratec.theosis.util;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

final class RegionizedSchedulerBackend implements SchedulerBackend {
    @Override
    public ScheduledTask global(Plugin plugin, Runnable runnable) {
        // The lambda drops the Paper task passed to each run, since a plain Runnable has no use
        // for it.
        return wrap(plugin.getServer().getGlobalRegionScheduler().run(plugin, ignored -> runnable.run()));
    }

    @Override
    public ScheduledTask globalLater(Plugin plugin, Runnable runnable, long delayTicks) {
        return wrap(plugin.getServer().getGlobalRegionScheduler().runDelayed(plugin, ignored -> runnable.run(), delayTicks));
    }

    @Override
    public ScheduledTask globalTimer(Plugin plugin, Runnable runnable, long initialDelayTicks, long periodTicks) {
        return wrap(plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, ignored -> runnable.run(), initialDelayTicks, periodTicks));
    }

    @Override
    public ScheduledTask region(Plugin plugin, Location location, Runnable runnable) {
        return wrap(plugin.getServer().getRegionScheduler().run(plugin, location, ignored -> runnable.run()));
    }

    @Override
    public ScheduledTask region(Plugin plugin, World world, int chunkX, int chunkZ, Runnable runnable) {
        return wrap(plugin.getServer().getRegionScheduler().run(plugin, world, chunkX, chunkZ, ignored -> runnable.run()));
    }

    @Override
    public ScheduledTask regionLater(Plugin plugin, Location location, Runnable runnable, long delayTicks) {
        return wrap(plugin.getServer().getRegionScheduler().runDelayed(plugin, location, ignored -> runnable.run(), delayTicks));
    }

    @Override
    public ScheduledTask regionLater(Plugin plugin, World world, int chunkX, int chunkZ, Runnable runnable, long delayTicks) {
        return wrap(plugin.getServer().getRegionScheduler().runDelayed(plugin, world, chunkX, chunkZ, ignored -> runnable.run(), delayTicks));
    }

    @Override
    public ScheduledTask regionTimer(Plugin plugin, Location location, Runnable runnable, long initialDelayTicks, long periodTicks) {
        return wrap(plugin.getServer().getRegionScheduler().runAtFixedRate(plugin, location, ignored -> runnable.run(), initialDelayTicks, periodTicks));
    }

    @Override
    public ScheduledTask regionTimer(Plugin plugin, Location location, Consumer<ScheduledTask> consumer, long initialDelayTicks, long periodTicks) {
        // Each run wraps the live Paper task afresh and passes it to the consumer, so calling
        // cancel from inside the callback stops the timer; the outer wrap is what the caller gets
        // back.
        return wrap(plugin.getServer().getRegionScheduler().runAtFixedRate(plugin, location, task -> consumer.accept(wrap(task)), initialDelayTicks, periodTicks));
    }

    @Override
    public ScheduledTask regionTimer(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> consumer, long initialDelayTicks, long periodTicks) {
        return wrap(plugin.getServer().getRegionScheduler().runAtFixedRate(plugin, world, chunkX, chunkZ, task -> consumer.accept(wrap(task)), initialDelayTicks, periodTicks));
    }

    @Override
    public ScheduledTask entity(Plugin plugin, Entity entity, Runnable runnable, Runnable retired) {
        // retired is Paper's callback for an entity that is retired before the task can run; it
        // runs in place of the task in that case.
        return wrap(entity.getScheduler().run(plugin, ignored -> runnable.run(), retired));
    }

    @Override
    public ScheduledTask entityLater(Plugin plugin, Entity entity, Runnable runnable, Runnable retired, long delayTicks) {
        return wrap(entity.getScheduler().runDelayed(plugin, ignored -> runnable.run(), retired, delayTicks));
    }

    @Override
    public ScheduledTask entityTimer(Plugin plugin, Entity entity, Runnable runnable, long initialDelayTicks, long periodTicks) {
        // Delegates with a null retired callback, so no retire work is registered for this timer.
        return entityTimer(plugin, entity, runnable, null, initialDelayTicks, periodTicks);
    }

    @Override
    public ScheduledTask entityTimer(Plugin plugin, Entity entity, Runnable runnable, Runnable retired, long initialDelayTicks, long periodTicks) {
        return wrap(entity.getScheduler().runAtFixedRate(plugin, ignored -> runnable.run(), retired, initialDelayTicks, periodTicks));
    }

    @Override
    public ScheduledTask entityTimer(Plugin plugin, Entity entity, Consumer<ScheduledTask> consumer, long initialDelayTicks, long periodTicks) {
        return wrap(entity.getScheduler().runAtFixedRate(plugin, task -> consumer.accept(wrap(task)), null, initialDelayTicks, periodTicks));
    }

    @Override
    public ScheduledTask async(Plugin plugin, Runnable runnable) {
        return wrap(plugin.getServer().getAsyncScheduler().runNow(plugin, ignored -> runnable.run()));
    }

    @Override
    public ScheduledTask asyncLater(Plugin plugin, Runnable runnable, long delayTicks) {
        // The async scheduler takes wall-clock time, so ticks are converted at 50 ms each (20
        // ticks per second): a delay of 40 ticks becomes 2000 ms.
        return wrap(plugin.getServer().getAsyncScheduler().runDelayed(plugin, ignored -> runnable.run(), delayTicks * 50L, TimeUnit.MILLISECONDS));
    }

    private ScheduledTask wrap(io.papermc.paper.threadedregions.scheduler.ScheduledTask task) {
        // A null Paper task becomes a no-op handle, so callers can call cancel without a null
        // check; otherwise cancel forwards to the Paper task and its returned state is dropped.
        return task == null ? () -> {} : task::cancel;
    }
}
