package draratec.theosis.modules.structures;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Lightweight store of previously placed structures, used to enforce placement min-distance.
 * Persists to structures/placed.yml in the plugin data folder.
 */
public final class StructurePlacementStore {
    private final TheosisPlugin plugin;
    private final File file;
    private final YamlConfiguration yml;
    /**
     * Keyed by lowercased world name. Copy-on-write lists let readers iterate without locking
     * while writers are synchronized.
     */
    private final Map<String, List<Entry>> byWorld = new ConcurrentHashMap<>();

    private final AtomicLong nextSaveAtMs = new AtomicLong();
    private final AtomicBoolean closed = new AtomicBoolean();

    public StructurePlacementStore(TheosisPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "structures/placed.yml");
        // The parent folder must exist before a later save. A missing file loads as an empty
        // configuration.
        if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
        this.yml = new YamlConfiguration();
        // World names are used as single keys, so paths use a separator that cannot occur in them.
        yml.options().pathSeparator('\u0000');
        try {
            yml.load(file);
        } catch (FileNotFoundException ignored) {
        } catch (Exception ex) {
            plugin.getLogger().warning("[Structures] Failed loading placed.yml: "+ex.getMessage());
        }
        load();
    }

    private void load() {
        byWorld.clear();
        ConfigurationSection root = yml.getConfigurationSection("worlds");
        if (root == null) return;
        for (String world : root.getKeys(false)) {
            List<Entry> list = new CopyOnWriteArrayList<>();
            List<Map<?, ?>> arr = root.getMapList(world);
            for (Map<?, ?> m : arr) {
                try {
                    String id = String.valueOf(m.get("id"));
                    int x = Integer.parseInt(String.valueOf(m.get("x")));
                    // A missing y is stored as Integer.MIN_VALUE, meaning unknown height, and a
                    // missing time as 0. Entries whose x or z fail to parse are skipped silently.
                    int y = m.containsKey("y") ? Integer.parseInt(String.valueOf(m.get("y"))) : Integer.MIN_VALUE;
                    int z = Integer.parseInt(String.valueOf(m.get("z")));
                    long t = m.containsKey("time") ? Long.parseLong(String.valueOf(m.get("time"))) : 0L;
                    list.add(new Entry(id, x, y, z, t));
                } catch (Exception ignored) {}
            }
            // Keys differing only in case collapse here, and the later one replaces the earlier.
            byWorld.put(world.toLowerCase(Locale.ROOT), list);
        }
        plugin.getLogger().info("[Structures] Loaded placed store: "+byWorld.values().stream().mapToInt(List::size).sum()+" entries.");
    }

    public boolean isFarEnough(String worldName, int x, int z, int minDist) {
        if (minDist <= 0) return true;
        String w = worldName.toLowerCase(Locale.ROOT);
        List<Entry> list = byWorld.get(w);
        if (list == null || list.isEmpty()) return true;
        // Compares squared XZ distance in long, with no sqrt and no int overflow. For example,
        // minDist 512 gives min2 262144, and an entry 300/400 away has d2 250000, so it is too
        // close. Exactly minDist passes. Entries of every id in the world count.
        long min2 = (long)minDist*(long)minDist;
        for (Entry e : list) {
            long dx = (long)x - e.x, dz = (long)z - e.z;
            long d2 = dx*dx + dz*dz;
            if (d2 < min2) return false;
        }
        return true;
    }

    public void markPlaced(String worldName, String id, int x, int z) {
        // Height unknown.
        markPlaced(worldName, id, x, Integer.MIN_VALUE, z);
    }

    public synchronized void markPlaced(String worldName, String id, int x, int y, int z) {
        if (closed.get()) return;
        if (worldName == null || id == null || id.isBlank()) return;
        String w = worldName.toLowerCase(Locale.ROOT);
        List<Entry> list = byWorld.computeIfAbsent(w, k -> new CopyOnWriteArrayList<>());
        // The same x, z and id (ignoring case) is the same placement. A matching or unknown y is a
        // no-op. A known, different y replaces the entry and keeps its original time. Ids are
        // stored lowercase.
        for (Entry entry : list) {
            if (entry == null || entry.id == null) continue;
            if (entry.x != x || entry.z != z || !entry.id.equalsIgnoreCase(id)) continue;
            if (entry.y == y || y == Integer.MIN_VALUE) return;
            // Replace the entry with the new Y, keeping its original time.
            list.remove(entry);
            list.add(new Entry(id.toLowerCase(Locale.ROOT), x, y, z, entry.time));
            scheduleSave();
            return;
        }
        list.add(new Entry(id.toLowerCase(Locale.ROOT), x, y, z, System.currentTimeMillis()));
        scheduleSave();
    }

    public List<Entry> entries(String worldName, String id) {
        if (worldName == null || id == null || id.isBlank()) return List.of();
        String w = worldName.toLowerCase(Locale.ROOT);
        String wanted = id.toLowerCase(Locale.ROOT);
        List<Entry> list = byWorld.get(w);
        if (list == null || list.isEmpty()) return List.of();
        List<Entry> out = new ArrayList<>();
        for (Entry entry : list) {
            if (entry == null || entry.id == null) continue;
            if (entry.id.equalsIgnoreCase(wanted)) out.add(entry);
        }
        return out;
    }

    public synchronized boolean remove(String worldName, Entry target) {
        if (closed.get()) return false;
        if (worldName == null || target == null || target.id == null) return false;
        String w = worldName.toLowerCase(Locale.ROOT);
        List<Entry> list = byWorld.get(w);
        if (list == null || list.isEmpty()) return false;
        // Matches on x, z and id only, ignoring y and time, so every entry with that id at that
        // column is removed.
        boolean removed = list.removeIf(entry ->
                entry != null
                        && entry.x == target.x
                        && entry.z == target.z
                        && entry.id != null
                        && entry.id.equalsIgnoreCase(target.id));
        if (removed) scheduleSave();
        return removed;
    }

    public Optional<Entry> nearest(String worldName, String id, int x, int z) {
        if (worldName == null || id == null || id.isBlank()) return Optional.empty();
        String w = worldName.toLowerCase(Locale.ROOT);
        String wanted = id.toLowerCase(Locale.ROOT);
        List<Entry> list = byWorld.get(w);
        if (list == null || list.isEmpty()) return Optional.empty();
        Entry best = null;
        long bestDist = Long.MAX_VALUE;
        for (Entry e : list) {
            if (e == null || e.id == null) continue;
            if (!e.id.equalsIgnoreCase(wanted)) continue;
            long dx = (long) x - e.x;
            long dz = (long) z - e.z;
            // On equal distances the earlier entry in list order is kept.
            long dist = dx * dx + dz * dz;
            if (dist < bestDist) {
                best = e;
                bestDist = dist;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * At most one save is scheduled per 3000 ms window, and the compareAndSet lets a single caller
     * claim it. The save runs 60 ticks later off the main thread and writes the whole map, so
     * changes made while it is pending are included.
     */
    private void scheduleSave() {
        if (closed.get()) return;

        long now = System.currentTimeMillis();
        long current = nextSaveAtMs.get();
        if (now < current) return;
        if (!nextSaveAtMs.compareAndSet(current, now + 3000L)) return;

        TheosisScheduler.asyncLater(plugin, this::saveNowSafe, 60L);
    }

    private void saveNowSafe() {
        saveNowSafe(false);
    }

    private synchronized void saveNowSafe(boolean allowClosed) {
        // After close, only close's own call may write. Delayed saves that arrive later are
        // dropped.
        if (closed.get() && !allowClosed) return;
        try {
            saveNow();
        } catch (Throwable t) {
            plugin.getLogger().warning("[Structures] Failed saving placed.yml: "+t.getMessage());
        }
    }

    public void flushNow() {
        saveNowSafe();
    }

    public synchronized void close() {
        // One-shot. A second call returns without saving.
        if (!closed.compareAndSet(false, true)) return;
        saveNowSafe(true);
    }

    private synchronized void saveNow() {
        // Clears the section first so worlds and entries no longer in memory are not left in the
        // file.
        yml.set("worlds", null);
        for (Map.Entry<String, List<Entry>> en : byWorld.entrySet()) {
            String world = en.getKey();
            List<Map<String, Object>> arr = new ArrayList<>();
            for (Entry e : en.getValue()) {
                Map<String, Object> m = new LinkedHashMap<>();
                // y is omitted when unknown, which load reads back as Integer.MIN_VALUE.
                m.put("id", e.id); m.put("x", e.x); if (e.y != Integer.MIN_VALUE) m.put("y", e.y); m.put("z", e.z); m.put("time", e.time);
                arr.add(m);
            }
            yml.set("worlds"+yml.options().pathSeparator()+world, arr);
        }
        // Rethrown unchecked so saveNowSafe logs the failure instead of propagating it.
        try { yml.save(file); } catch (Exception ex) { throw new RuntimeException(ex); }
    }

    public static final class Entry {
        public final String id;
        public final int x, y, z;
        public final long time;
        Entry(String id, int x, int y, int z, long time) {
            this.id=id; this.x=x; this.y=y; this.z=z; this.time=time;
        }
    }
}
