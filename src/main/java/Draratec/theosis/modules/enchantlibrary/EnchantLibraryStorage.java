/*
 * Persists enchant libraries in enchants.yml in the plugin data folder, with a concurrent
 * in-memory cache keyed by library id as the working copy. load() rebuilds the cache from the
 * file; getOrCreate() and put() change the cache and call save(), which merges requests into one
 * async worker through two flags, while flush() writes at once on the caller's thread. Every write
 * rebuilds the whole libraries section from the cache, so entries missing from the cache vanish
 * from the file.
 */
package draratec.theosis.modules.enchantlibrary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class EnchantLibraryStorage {
    private final TheosisPlugin plugin;
    private final File file;
    private YamlConfiguration yaml;
    private final Map<String, LibraryData> cache = new ConcurrentHashMap<>();
    /**
     * saveRunning is true while a worker is scheduled or running; saveDirty marks a change since
     * the last snapshot began.
     */
    private final AtomicBoolean saveRunning = new AtomicBoolean();
    private final AtomicBoolean saveDirty = new AtomicBoolean();

    public EnchantLibraryStorage(TheosisPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "enchants.yml");
    }

    /**
     * Creates the folder and an empty file when missing, then clears the cache, so any entries
     * added before this call are discarded.
     */
    public synchronized void load() {
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException ex) {
                throw new RuntimeException("Could not create enchants.yml", ex);
            }
        }
        this.yaml = YamlConfiguration.loadConfiguration(file);
        cache.clear();

        ConfigurationSection libs = yaml.getConfigurationSection("libraries");
        if (libs == null) return;

        for (String id : libs.getKeys(false)) {
            ConfigurationSection sec = libs.getConfigurationSection(id);
            if (sec == null) continue;

            LibraryData d = new LibraryData();
            d.id = id;
            // A blank or unparsable owner yields a null owner instead of failing the load; owner
            // "abc" loads with no owner.
            String owner = sec.getString("owner", "");
            try {
                d.owner = owner.isBlank() ? null : UUID.fromString(owner);
            } catch (IllegalArgumentException ex) {
                d.owner = null;
            }
            d.publicAccess = sec.getBoolean("public", true);
            d.usedCapacity = Math.max(0, sec.getInt("used_capacity", 0));
            d.world = sec.getString("world", null);
            // Integer.MIN_VALUE marks a missing coordinate, which hasLocation() reads as no
            // location.
            d.x = sec.getInt("x", Integer.MIN_VALUE);
            d.y = sec.getInt("y", Integer.MIN_VALUE);
            d.z = sec.getInt("z", Integer.MIN_VALUE);

            // Invalid UUIDs are skipped one at a time, keeping the valid rest of the list.
            for (String s : sec.getStringList("allowed")) {
                try {
                    d.allowed.add(UUID.fromString(s));
                } catch (IllegalArgumentException ignored) {
                }
            }

            ConfigurationSection points = sec.getConfigurationSection("points");
            if (points != null) {
                for (String key : points.getKeys(false)) {
                    // Zero and negative values are dropped, so a key stored as 0 or -3 is absent
                    // from the map.
                    int value = Math.max(0, points.getInt(key, 0));
                    if (value > 0) d.points.put(key, value);
                }
            }
            // A stored capacity of 0 or less is recomputed from the points: points {a: 3, b: 2}
            // with used_capacity 0 loads as 5.
            if (d.usedCapacity <= 0) d.usedCapacity = pointsTotal(d.points);

            cache.put(id, d);
        }
    }

    /**
     * Dirty is set before the CAS so a worker already running sees it at its loop check; only the
     * caller that flips saveRunning from false to true schedules a worker.
     */
    public void save() {
        saveDirty.set(true);
        if (saveRunning.compareAndSet(false, true)) {
            TheosisScheduler.async(plugin, this::drainSaves);
        }
    }

    /**
     * The synchronized writeSnapshot keeps this write from interleaving with an async write in
     * progress.
     */
    public void flush() {
        saveDirty.set(false);
        writeSnapshot();
    }

    // Keeps writing while new saves arrive, so concurrent requests collapse into one async worker.
    private void drainSaves() {
        try {
            do {
                saveDirty.set(false);
                // If this throws, the loop ends but the finally block still resets saveRunning, so
                // later saves can start a worker.
                writeSnapshot();
            } while (saveDirty.get());
        } finally {
            saveRunning.set(false);
            // A save() arriving after the loop's last check but before the reset lost its CAS, so
            // this schedules the worker it could not.
            if (saveDirty.get()) save();
        }
    }

    /**
     * Locks on this instance like load, getOrCreate and put, so the cache is not reloaded or
     * extended mid-write; a null yaml, as when saving before load, starts from an empty document.
     */
    private synchronized void writeSnapshot() {
        if (yaml == null) yaml = new YamlConfiguration();
        yaml.set("libraries", null);

        for (LibraryData d : cache.values()) {
            String root = "libraries." + d.id;
            yaml.set(root + ".owner", d.owner == null ? null : d.owner.toString());
            yaml.set(root + ".public", d.publicAccess);
            yaml.set(root + ".used_capacity", Math.max(0, d.usedCapacity));
            yaml.set(root + ".world", d.world);
            yaml.set(root + ".x", d.x);
            yaml.set(root + ".y", d.y);
            yaml.set(root + ".z", d.z);

            List<String> allowed = new ArrayList<>();
            for (UUID u : d.allowed) allowed.add(u.toString());
            yaml.set(root + ".allowed", allowed);

            // Only positive point values reach the file.
            yaml.set(root + ".points", null);
            for (Map.Entry<String, Integer> e : d.points.entrySet()) {
                int value = Math.max(0, e.getValue());
                if (value > 0) yaml.set(root + ".points." + e.getKey(), value);
            }
        }

        try {
            yaml.save(file);
        } catch (IOException ex) {
            throw new RuntimeException("Could not save enchants.yml", ex);
        }
    }

    /**
     * An existing id returns its entry unchanged, ignoring the owner and publicAccess arguments.
     */
    public synchronized LibraryData getOrCreate(String id, UUID owner, boolean publicAccess) {
        LibraryData d = cache.get(id);
        if (d != null) return d;
        d = new LibraryData();
        d.id = id;
        d.owner = owner;
        d.publicAccess = publicAccess;
        cache.put(id, d);
        save();
        return d;
    }

    public LibraryData get(String id) {
        return cache.get(id);
    }

    public synchronized void put(LibraryData d) {
        cache.put(d.id, d);
        save();
    }

    private static int pointsTotal(Map<String, Integer> points) {
        int sum = 0;
        for (int value : points.values()) sum += Math.max(0, value);
        return sum;
    }

    /**
     * Shared mutable record: scalar fields are volatile and collections concurrent, so changes
     * made outside the lock are visible to the async writer.
     */
    public static final class LibraryData {
        public String id;
        public volatile UUID owner;
        public volatile boolean publicAccess = true;
        public volatile int usedCapacity = 0;
        public volatile String world;
        public volatile int x = Integer.MIN_VALUE;
        public volatile int y = Integer.MIN_VALUE;
        public volatile int z = Integer.MIN_VALUE;
        public final Set<UUID> allowed = ConcurrentHashMap.newKeySet();
        public final Map<String, Integer> points = new ConcurrentHashMap<>();

        public boolean isOwner(UUID u) {
            return owner != null && owner.equals(u);
        }

        /**
         * True only with a non-blank world and all three coordinates set away from
         * Integer.MIN_VALUE.
         */
        public boolean hasLocation() {
            return world != null && !world.isBlank()
                    && x != Integer.MIN_VALUE && y != Integer.MIN_VALUE && z != Integer.MIN_VALUE;
        }
    }
}
