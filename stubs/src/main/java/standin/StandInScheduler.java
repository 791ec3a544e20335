// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * All tasks, sync and async, Bukkit and regionized, run on the server's tick loop in the order they
 * come due (then by id), so runs are deterministic. tick(n) advances the tick counter n times.
 */
public final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private final GlobalRegionScheduler global = new Global();
    private final RegionScheduler region = new Region();
    private final AsyncScheduler async = new Async();
    private int nextId = 1;
    private long currentTick;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    public long getCurrentTick() {
        return currentTick;
    }

    /** Runs n ticks: each takes the tasks due by then, runs them, and re-queues the repeating ones. */
    public void tick(int n) {
        // Time passes only when tick is called, not on its own at 20 ticks a second as on a Paper
        // server.
        for (int i = 0; i < n; i++) {
            currentTick++;
            List<Task> due = new ArrayList<>();
            synchronized (this) {
                for (Task task : tasks.values()) {
                    if (task.nextRun <= currentTick) {
                        due.add(task);
                    }
                }
            }
            due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
            for (Task task : due) {
                if (!task.cancelled) {
                    task.run();
                }
                synchronized (this) {
                    if (task.period > 0 && !task.cancelled) {
                        task.nextRun = currentTick + task.period;
                    } else {
                        tasks.remove(task.id);
                    }
                }
            }
        }
    }

    /**
     * Queues a body for the plugin after delay ticks (0 counts as 1), then every period ticks when
     * period is above 0. The owner must be enabled.
     */
    public synchronized Task schedule(Plugin plugin, Consumer<Task> body, long delay, long period, boolean sync) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        if (body == null) {
            throw new IllegalArgumentException("Task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(nextId++, plugin, body, currentTick + Math.max(delay, 0), period, sync);
        tasks.put(task.id, task);
        return task;
    }

    /** Cancels every queued task of the plugin (done when it is disabled). */
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task task : new ArrayList<>(tasks.values())) {
            if (task.owner.equals(plugin)) {
                task.cancelled = true;
                tasks.remove(task.id);
            }
        }
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        Task task = tasks.get(taskId);
        if (task != null) {
            task.cancelled = true;
            if (!task.running) {
                tasks.remove(taskId);
            }
        }
    }

    private static Consumer<Task> body(Runnable runnable) {
        return runnable == null ? null : task -> runnable.run();
    }

    /** Bukkit's period: 0 means every tick, below 0 means once. */
    private static long bukkitPeriod(long period) {
        return period == 0 ? 1 : Math.max(period, -1);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) throws IllegalArgumentException {
        return schedule(plugin, body(task), 0, -1, true);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) throws IllegalArgumentException {
        // The task still runs on the thread that calls tick, in the same queue as sync tasks, not
        // on a worker thread as in Bukkit, so a slow body holds up the tick.
        return schedule(plugin, body(task), 0, -1, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) throws IllegalArgumentException {
        return schedule(plugin, body(task), delay, -1, true);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay)
            throws IllegalArgumentException {
        return schedule(plugin, body(task), delay, -1, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period)
            throws IllegalArgumentException {
        return schedule(plugin, body(task), delay, bukkitPeriod(period), true);
    }

    @Override
    public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period)
            throws IllegalArgumentException {
        schedule(plugin, task == null ? null : task::accept, delay, bukkitPeriod(period), true);
    }

    // ---- regionized (Folia) schedulers: the same tick loop ----

    public RegionScheduler regionScheduler() {
        return region;
    }

    public GlobalRegionScheduler globalRegionScheduler() {
        return global;
    }

    public AsyncScheduler asyncScheduler() {
        return async;
    }

    /**
     * A regionized task: runs the consumer after delayTicks (at least 1), then every periodTicks when
     * that is above 0.
     */
    public ScheduledTask scheduleRegionized(Plugin plugin, Consumer<ScheduledTask> body, long delayTicks,
            long periodTicks) {
        if (body == null) {
            throw new IllegalArgumentException("Task cannot be null");
        }
        RegionizedTask handle = new RegionizedTask();
        handle.task = schedule(plugin, task -> body.accept(handle), delayTicks, periodTicks, true);
        return handle;
    }

    private static long checkDelay(long delayTicks) {
        if (delayTicks <= 0) {
            throw new IllegalArgumentException("Delay ticks may not be <= 0");
        }
        return delayTicks;
    }

    private static long checkPeriod(long periodTicks) {
        if (periodTicks <= 0) {
            throw new IllegalArgumentException("Period ticks may not be <= 0");
        }
        return periodTicks;
    }

    /** A queued body; run() catches what it throws and logs it with the owner's logger. */
    public final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Consumer<Task> body;
        /**
         * This flag is read only by toString, since sync and async tasks run alike.
         */
        private final boolean sync;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;
        private boolean running;
        private boolean executed;

        private Task(int id, Plugin owner, Consumer<Task> body, long nextRun, long period, boolean sync) {
            this.id = id;
            this.owner = owner;
            this.body = body;
            this.nextRun = nextRun;
            this.period = period;
            this.sync = sync;
        }

        private void run() {
            running = true;
            try {
                body.accept(this);
            } catch (Throwable t) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName()
                        + " threw an exception", t);
            } finally {
                running = false;
                executed = true;
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelTask(id);
        }

        public boolean isRepeating() {
            return period > 0;
        }

        @Override
        public String toString() {
            return "Task#" + id + "(" + owner.getName() + (sync ? "" : ", async") + ")";
        }
    }

    /** The regionized handle over a Task; cancel() reports what it stopped. */
    private final class RegionizedTask implements ScheduledTask {
        private Task task;

        @Override
        public CancelledState cancel() {
            synchronized (StandInScheduler.this) {
                if (task.isRepeating()) {
                    if (task.cancelled) {
                        return task.running ? CancelledState.NEXT_RUNS_CANCELLED_ALREADY : CancelledState.CANCELLED_ALREADY;
                    }
                    boolean wasRunning = task.running;
                    cancelTask(task.id);
                    return wasRunning ? CancelledState.NEXT_RUNS_CANCELLED : CancelledState.CANCELLED_BY_CALLER;
                }
                if (task.running) {
                    return CancelledState.RUNNING;
                }
                if (task.executed) {
                    return CancelledState.ALREADY_EXECUTED;
                }
                if (task.cancelled) {
                    return CancelledState.CANCELLED_ALREADY;
                }
                cancelTask(task.id);
                return CancelledState.CANCELLED_BY_CALLER;
            }
        }
    }

    private final class Global implements GlobalRegionScheduler {
        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
            return scheduleRegionized(plugin, task, 1, -1);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
            return scheduleRegionized(plugin, task, checkDelay(delayTicks), -1);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                long periodTicks) {
            return scheduleRegionized(plugin, task, checkDelay(initialDelayTicks), checkPeriod(periodTicks));
        }
    }

    /** One region for everything: the location or chunk only has to be given. */
    private final class Region implements RegionScheduler {
        @Override
        public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
            // The world and chunk, or the location, are ignored, whereas Folia runs the task on
            // the thread that owns that region.
            return scheduleRegionized(plugin, task, 1, -1);
        }

        @Override
        public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
            return scheduleRegionized(plugin, task, 1, -1);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, World world, int chunkX, int chunkZ,
                Consumer<ScheduledTask> task, long delayTicks) {
            return scheduleRegionized(plugin, task, checkDelay(delayTicks), -1);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task,
                long delayTicks) {
            return scheduleRegionized(plugin, task, checkDelay(delayTicks), -1);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, World world, int chunkX, int chunkZ,
                Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
            return scheduleRegionized(plugin, task, checkDelay(initialDelayTicks), checkPeriod(periodTicks));
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task,
                long initialDelayTicks, long periodTicks) {
            return scheduleRegionized(plugin, task, checkDelay(initialDelayTicks), checkPeriod(periodTicks));
        }
    }

    /** Async tasks run on the tick loop too; wall-clock delays become ticks of 50 ms, rounded up. */
    private final class Async implements AsyncScheduler {
        @Override
        public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
            // The task waits for the next tick instead of starting at once on a worker thread as
            // Paper's async scheduler does.
            return scheduleRegionized(plugin, task, 1, -1);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
            if (delay < 0) {
                throw new IllegalArgumentException("Delay may not be < 0");
            }
            // For example, 120 ms gives (120 + 49) / 50 = 3 ticks, and 0 ms still gives 1 tick,
            // whereas Paper waits the wall-clock time on a worker thread.
            long ticks = Math.max(1, (unit.toMillis(delay) + 49) / 50);
            return scheduleRegionized(plugin, task, ticks, -1);
        }
    }
}
