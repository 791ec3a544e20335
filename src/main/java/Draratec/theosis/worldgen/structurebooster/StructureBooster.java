/*
 * Connects the spawners to Bukkit. It reads the structures config, creates the enabled spawners,
 * listens for chunk loads and runs queued builds on a per-tick timer. For each loaded chunk it
 * derives a Random from the world seed, the chunk coordinates and the salt. On the next tick it
 * passes that one Random to each spawner in list order. Spawners add build Runnables through
 * enqueue, and the pacing task drains them within a per-tick budget.
 */
package Draratec.theosis.worldgen.structurebooster;

import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.worldgen.structurebooster.spawners.EndOutpostSpawner;
import Draratec.theosis.worldgen.structurebooster.spawners.NetherRemnantSpawner;
import Draratec.theosis.worldgen.structurebooster.spawners.TempleSpawner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.scheduler.BukkitTask;

public final class StructureBooster implements Listener {

    private final TheosisPlugin plugin;

    private boolean enabled;
    /**
     * Mixed into every per-chunk seed, so changing it moves placements while keeping them
     * repeatable.
     */
    private long salt;
    private int minDistance;
    private int maxBlocksPerTick;

    private final List<AbstractSpawner> spawners = new ArrayList<>();

    /**
     * Concurrent queue, so enqueue may be called from any thread; it is drained only by the pacing
     * task.
     */
    private final Queue<Runnable> buildQueue = new ConcurrentLinkedQueue<>();
    private BukkitTask pacingTask;

    public StructureBooster(TheosisPlugin plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        reloadFromConfig();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        startPacing();
    }

    public void disable() {
        if (pacingTask != null) pacingTask.cancel();
        spawners.clear();
    }

    public void reloadFromConfig() {
        ConfigurationSection cfg = plugin.getConfig().getConfigurationSection("structures");
        // Without a structures section the booster turns off and keeps its previous spawner list;
        // onChunkLoad then returns at once.
        if (cfg == null) {
            enabled = false;
            return;
        }

        enabled = cfg.getBoolean("enabled", true);
        salt = cfg.getLong("global_salt", 927351L);
        minDistance = cfg.getInt("min_distance_blocks", 512);
        // The floor of 64 equals the cost of one build, so at least one build runs per tick.
        maxBlocksPerTick = Math.max(64, cfg.getInt("max_blocks_per_tick", 600));

        spawners.clear();
        // Each spawner constructor reads its own section through section(), so enabling a type
        // whose section is missing makes the reload throw.
        if (cfg.getBoolean("temples.enabled", true)) spawners.add(new TempleSpawner(plugin, this));
        if (cfg.getBoolean("nether_remnants.enabled", true)) spawners.add(new NetherRemnantSpawner(plugin, this));
        if (cfg.getBoolean("end_outposts.enabled", true)) spawners.add(new EndOutpostSpawner(plugin, this));

        // Replaces the 512 default each spawner sets for itself.
        for (AbstractSpawner s : spawners) s.setMinDistance(minDistance);
    }

    public boolean isEnabled() { return enabled; }
    public long getSalt() { return salt; }
    public int getMaxBlocksPerTick() { return maxBlocksPerTick; }

    /** Utilidad para que los spawners lean su sección de config. */
    public ConfigurationSection section(String path) {
        return Objects.requireNonNull(plugin.getConfig().getConfigurationSection(path), path);
    }

    public void enqueue(Runnable r) { buildQueue.add(r); }

    private void startPacing() {
        if (pacingTask != null) pacingTask.cancel();
        // Runs on the main thread every tick, starting one tick after enable.
        pacingTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Each build costs a flat 64, whatever it places. With 600 the budget goes 600, 536,
            // ..., 24, so 10 builds run per tick.
            int budget = maxBlocksPerTick;
            while (budget > 0) {
                Runnable r = buildQueue.poll();
                if (r == null) break;
                r.run();
                budget -= 64; // cada build descuenta algo del presupuesto
            }
        }, 1L, 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkLoad(ChunkLoadEvent e) {
        if (!enabled) return;
        final Chunk chunk = e.getChunk();
        final World world = chunk.getWorld();

        // Multiplying by large constants before the XOR makes neighbouring chunks get different
        // seeds; the same world, chunk and salt always give the same seed.
        final long seed = world.getSeed()
                ^ ((long) chunk.getX() * 341873128712L)
                ^ ((long) chunk.getZ() * 132897987541L)
                ^ getSalt();
        final Random rng = new Random(seed);

        // Deferred one tick. The single rng is shared, so what one spawner draws depends on the
        // draws of the spawners before it.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (AbstractSpawner s : spawners) {
                try {
                    s.maybeSchedule(world, chunk, rng);
                } catch (Throwable ex) {
                    // An exception in one spawner is printed, and the remaining spawners still
                    // run.
                    ex.printStackTrace();
                }
            }
        });
    }
}
