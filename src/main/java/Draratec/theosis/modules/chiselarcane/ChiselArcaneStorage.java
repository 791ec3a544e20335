/*
 * Keeps each player's stored resonance as a positive long in a concurrent map, loaded from and
 * written to chisel_arcane_data.yml in the plugin data folder with one UUID-string key per player.
 * add and consume change a balance inside a single map compute call, and add never raises a
 * balance above maxStorage. save coalesces requests: it marks the data dirty and schedules at most
 * one async drain, which rewrites the whole file until no further request arrived during a write.
 * flush writes at once on the calling thread, and writeSnapshot is synchronized so a flush and a
 * drain never write the file at the same time.
 */
package draratec.theosis.modules.chiselarcane;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Resonancia almacenada por jugador. Thread-safe, con guardado asíncrono.
 */
public final class ChiselArcaneStorage {

    private final Logger log;
    private final File file;

    private final TheosisPlugin plugin;

    /** UUID → resonancia almacenada. */
    private final Map<UUID, Long> data = new ConcurrentHashMap<>();
    /**
     * True from the moment a drain is scheduled until it ends; only the caller that wins
     * compareAndSet schedules one.
     */
    private final AtomicBoolean saveRunning = new AtomicBoolean();
    /**
     * Set by every save request and cleared just before each write, so a request made during a
     * write causes one more pass.
     */
    private final AtomicBoolean saveDirty = new AtomicBoolean();

    private volatile long maxStorage;

    public ChiselArcaneStorage(TheosisPlugin plugin, long maxStorage) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
        this.file = new File(plugin.getDataFolder(), "chisel_arcane_data.yml");
        // Clamped so a zero or negative configured cap becomes 1.
        this.maxStorage = Math.max(1L, maxStorage);
    }

    public void load() {
        // Cleared first so a reload replaces the balances; a missing file leaves the map empty.
        data.clear();
        if (!file.exists()) return;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        for (String key : cfg.getKeys(false)) {
            // Keys that are not UUIDs throw IllegalArgumentException and are skipped, and zero or
            // negative amounts are not loaded.
            try {
                UUID uuid = UUID.fromString(key);
                long amount = cfg.getLong(key, 0L);
                if (amount > 0) data.put(uuid, amount);
            } catch (IllegalArgumentException ignored) {}
        }
    }

    public void save() {
        saveDirty.set(true);
        if (saveRunning.compareAndSet(false, true)) {
            TheosisScheduler.async(plugin, this::drainSaves);
        }
    }

    /**
     * Escribe el estado actual de forma síncrona.
     */
    public void flush() {
        saveDirty.set(false);
        writeSnapshot();
    }

    private void drainSaves() {
        try {
            // A drain always writes at least once, then repeats only if save was called again
            // during the write.
            do {
                saveDirty.set(false);
                writeSnapshot();
            } while (saveDirty.get());
        } finally {
            // After clearing the running flag, dirty is checked again: a save that ran just after
            // the loop's last check saw running still true and scheduled nothing, so it is picked
            // up here.
            saveRunning.set(false);
            if (saveDirty.get()) save();
        }
    }

    private synchronized void writeSnapshot() {
        YamlConfiguration cfg = new YamlConfiguration();
        for (Map.Entry<UUID, Long> entry : data.entrySet()) {
            // Only positive balances are written, so players at zero drop out of the file.
            if (entry.getValue() > 0) cfg.set(entry.getKey().toString(), entry.getValue());
        }
        try {
            if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
            cfg.save(file);
        } catch (IOException e) {
            // A failed write is only logged; the balances in memory stay as they are.
            log.severe("[ChiselArcane] Error guardando resonancia: " + e.getMessage());
        }
    }

    // ---------- API ----------

    public long get(UUID id) {
        return data.getOrDefault(id, 0L);
    }

    public long add(UUID id, long amount) {
        if (id == null || amount <= 0) return 0L;
        // The cap is read once so a concurrent setMaxStorage cannot change it partway through the
        // computation.
        long limit = maxStorage;
        AtomicLong added = new AtomicLong();
        data.compute(id, (key, currentValue) -> {
            long current = currentValue == null ? 0L : currentValue;
            // With limit 100, current 90 and amount 25, value is min(25, 10) = 10 and the balance
            // becomes 100; if a lowered cap is already below current, value is 0 and the entry is
            // left as it was.
            long value = Math.min(amount, Math.max(0L, limit - current));
            added.set(value);
            return value > 0L ? current + value : currentValue;
        });
        // Returns how much was actually stored, which may be less than asked for or 0.
        return added.get();
    }

    public boolean consume(UUID id, long amount) {
        if (id == null || amount <= 0) return false;
        AtomicBoolean consumed = new AtomicBoolean();
        data.computeIfPresent(id, (key, current) -> {
            // All or nothing: a balance smaller than the amount is left unchanged, and a player
            // with no entry also returns false.
            if (current < amount) return current;
            consumed.set(true);
            long remaining = current - amount;
            // Spending exactly the balance, for example 30 of 30, removes the entry rather than
            // storing 0.
            return remaining <= 0L ? null : remaining;
        });
        return consumed.get();
    }

    public boolean has(UUID id, long amount) {
        // Stored balances are never negative, so a zero or negative amount is always satisfied.
        return get(id) >= amount;
    }

    public void setMaxStorage(long max) {
        // Balances already above a lowered cap are kept; add simply stores nothing more for them.
        this.maxStorage = Math.max(1L, max);
    }

    public long maxStorage() {
        return maxStorage;
    }
}
