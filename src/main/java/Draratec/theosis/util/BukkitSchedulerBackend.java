/*
 * Adapts the project's SchedulerBackend interface to the Bukkit scheduler. Global, region and
 * entity variants all run as synchronous Bukkit tasks; only async and asyncLater use the
 * asynchronous scheduler. Entity variants check entity.isValid() each time the task fires and run
 * the optional retired callback instead when the entity is gone. Plain tasks come back as a lambda
 * that cancels the BukkitTask. Consumer-style timers come back as a BukkitTaskHandle, which lets
 * the task cancel itself even if it runs before the BukkitTask is attached.
 */
package draratec.theosis.util;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

final class BukkitSchedulerBackend implements SchedulerBackend {
  @Override
  public ScheduledTask global(Plugin plugin, Runnable task) {
    // wrap returns a ScheduledTask whose cancel() cancels this BukkitTask.
    return wrap(plugin.getServer().getScheduler().runTask(plugin, task));
  }

  @Override
  public ScheduledTask globalLater(Plugin plugin, Runnable task, long delayTicks) {
    return wrap(plugin.getServer().getScheduler().runTaskLater(plugin, task, delayTicks));
  }

  @Override
  public ScheduledTask globalTimer(
      Plugin plugin, Runnable task, long initialDelayTicks, long periodTicks) {
    return wrap(
        plugin
            .getServer()
            .getScheduler()
            .runTaskTimer(plugin, task, initialDelayTicks, periodTicks));
  }

  @Override
  public ScheduledTask region(Plugin plugin, Location location, Runnable task) {
    // The location is not used; region work runs as an ordinary synchronous task through global.
    return global(plugin, task);
  }

  @Override
  public ScheduledTask region(Plugin plugin, World world, int chunkX, int chunkZ, Runnable task) {
    return global(plugin, task);
  }

  @Override
  public ScheduledTask regionLater(
      Plugin plugin, Location location, Runnable task, long delayTicks) {
    return globalLater(plugin, task, delayTicks);
  }

  @Override
  public ScheduledTask regionLater(
      Plugin plugin, World world, int chunkX, int chunkZ, Runnable task, long delayTicks) {
    return globalLater(plugin, task, delayTicks);
  }

  @Override
  public ScheduledTask regionTimer(
      Plugin plugin,
      Location location,
      Runnable task,
      long initialDelayTicks,
      long periodTicks) {
    return globalTimer(plugin, task, initialDelayTicks, periodTicks);
  }

  @Override
  public ScheduledTask regionTimer(
      Plugin plugin,
      Location location,
      Consumer<ScheduledTask> task,
      long initialDelayTicks,
      long periodTicks) {
    // Passing a null entity means the timer skips the validity check and keeps repeating until the
    // task cancels it through the handle it is given.
    return timer(plugin, task, initialDelayTicks, periodTicks, null);
  }

  @Override
  public ScheduledTask regionTimer(
      Plugin plugin,
      World world,
      int chunkX,
      int chunkZ,
      Consumer<ScheduledTask> task,
      long initialDelayTicks,
      long periodTicks) {
    return timer(plugin, task, initialDelayTicks, periodTicks, null);
  }

  @Override
  public ScheduledTask entity(Plugin plugin, Entity entity, Runnable task, Runnable retired) {
    // Validity is tested when the task fires, not when it is scheduled; if the entity is gone and
    // retired is null, nothing runs.
    return global(
        plugin,
        () -> {
          if (entity.isValid()) {
            task.run();
          } else if (retired != null) {
            retired.run();
          }
        });
  }

  @Override
  public ScheduledTask entityLater(
      Plugin plugin, Entity entity, Runnable task, Runnable retired, long delayTicks) {
    return globalLater(
        plugin,
        () -> {
          if (entity.isValid()) {
            task.run();
          } else if (retired != null) {
            retired.run();
          }
        },
        delayTicks);
  }

  @Override
  public ScheduledTask entityTimer(
      Plugin plugin, Entity entity, Runnable task, long initialDelayTicks, long periodTicks) {
    return entityTimer(plugin, entity, task, null, initialDelayTicks, periodTicks);
  }

  @Override
  public ScheduledTask entityTimer(
      Plugin plugin,
      Entity entity,
      Runnable task,
      Runnable retired,
      long initialDelayTicks,
      long periodTicks) {
    // The Runnable is adapted to the Consumer form by ignoring the handle.
    return timer(plugin, ignored -> task.run(), initialDelayTicks, periodTicks, entity, retired);
  }

  @Override
  public ScheduledTask entityTimer(
      Plugin plugin,
      Entity entity,
      Consumer<ScheduledTask> task,
      long initialDelayTicks,
      long periodTicks) {
    return timer(plugin, task, initialDelayTicks, periodTicks, entity);
  }

  @Override
  public ScheduledTask async(Plugin plugin, Runnable task) {
    return wrap(plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task));
  }

  @Override
  public ScheduledTask asyncLater(Plugin plugin, Runnable task, long delayTicks) {
    return wrap(
        plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, task, delayTicks));
  }

  private ScheduledTask timer(
      Plugin plugin,
      Consumer<ScheduledTask> task,
      long initialDelayTicks,
      long periodTicks,
      Entity entity) {
    return timer(plugin, task, initialDelayTicks, periodTicks, entity, null);
  }

  private ScheduledTask timer(
      Plugin plugin,
      Consumer<ScheduledTask> task,
      long initialDelayTicks,
      long periodTicks,
      Entity entity,
      Runnable retired) {
    // The handle has to exist before runTaskTimer, because the lambda captures it, while the
    // BukkitTask only exists after that call returns.
    BukkitTaskHandle handle = new BukkitTaskHandle();
    BukkitTask bukkitTask =
        plugin
            .getServer()
            .getScheduler()
            .runTaskTimer(
                plugin,
                () -> {
                  // Region timers pass a null entity, so they never take this branch.
                  if (entity != null && !entity.isValid()) {
                    // Cancelling first stops later runs, so retired runs on the first tick the
                    // entity is invalid, not on every tick after that.
                    handle.cancel();
                    if (retired != null) {
                      retired.run();
                    }
                    return;
                  }
                  task.accept(handle);
                },
                initialDelayTicks,
                periodTicks);
    // If the task already cancelled the handle before this point, attach cancels the new
    // BukkitTask at once.
    handle.attach(bukkitTask);
    return handle;
  }

  private ScheduledTask wrap(BukkitTask task) {
    return task::cancel;
  }

  /**
   * Lets the running task and the caller cancel the timer through one object, which can exist
   * before the BukkitTask does.
   */
  private static final class BukkitTaskHandle implements ScheduledTask {
    /**
     * Both fields are volatile, so a write by cancel or attach on one thread is visible to the
     * other.
     */
    private volatile BukkitTask task;
    private volatile boolean cancelled;

    private void attach(BukkitTask task) {
      this.task = task;
      if (cancelled) {
        task.cancel();
      }
    }

    @Override
    public void cancel() {
      // The flag is set before task is read, so a handle that has no task yet is still cancelled
      // later by attach.
      cancelled = true;
      BukkitTask current = task;
      if (current != null) {
        current.cancel();
      }
    }
  }
}
