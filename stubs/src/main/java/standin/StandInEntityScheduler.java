// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.function.Consumer;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * An entity's scheduler on the server's tick loop: while the entity is valid its tasks run; once it
 * is not, a due task runs its retired callback (if any) instead and is cancelled. Scheduling for an
 * entity that is already invalid returns null, as the real one does.
 */
public final class StandInEntityScheduler implements EntityScheduler {
    private final Entity entity;

    public StandInEntityScheduler(Entity entity) {
        this.entity = entity;
    }

    private ScheduledTask schedule(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay,
            long period) {
        if (delay <= 0) {
            throw new IllegalArgumentException("Delay ticks may not be <= 0");
        }
        if (task == null) {
            throw new IllegalArgumentException("Task cannot be null");
        }
        if (!entity.isValid()) {
            return null;
        }
        return StandInServer.get().scheduler().scheduleRegionized(plugin, handle -> {
            if (entity.isValid()) {
                task.accept(handle);
            } else {
                handle.cancel();
                if (retired != null) {
                    retired.run();
                }
            }
        }, delay, period);
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return schedule(plugin, task, retired, 1, -1);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        return schedule(plugin, task, retired, delayTicks, -1);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
            long initialDelayTicks, long periodTicks) {
        if (periodTicks <= 0) {
            throw new IllegalArgumentException("Period ticks may not be <= 0");
        }
        return schedule(plugin, task, retired, initialDelayTicks, periodTicks);
    }
}
