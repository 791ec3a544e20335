/*
 * Keeps a registry of variants by id and by entity type, picks a variant by weighted roll when a
 * mob spawns, and records the choice in the mob's persistent data and scoreboard tags so it
 * survives reloads. Variants that need ticking get one repeating entity task per mob, tracked in a
 * UUID map and rebuilt from loaded chunks. That map is changed with compare-and-set steps, so only
 * the mapped job keeps its task running. Tick-hook failures are logged with rate limiting,
 * safe-spot searches run either in place or hop between region threads, and clear() shuts
 * everything down so later ticks become no-ops.
 */
package draratec.theosis.modules.variants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.modules.arcane_lantern.ArcaneLanternService;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class VariantService {

    private final TheosisPlugin plugin;
    private final ConfigService cfg;
    private final ArcaneLanternService lanterns;


    /**
     * Shared by the spawn roll and the location searches, and handed to variants through rng().
     */
    private final Random rng = new Random();


    /**
     * Persistent-data keys under the plugin namespace: the assigned variant id (string), the
     * spawnling flag (byte 1) and a player tier (integer) read by tierOf.
     */
    private final NamespacedKey KEY_VARIANT;
    private final NamespacedKey KEY_SPAWNLING;
    private final NamespacedKey KEY_PLAYER_TIER;


    /**
     * Spawn rolls look variants up here by entity type; each list is copy-on-write so register()
     * can add while a spawn iterates it. Registering the same id twice replaces the id entry but
     * appends to the type list again.
     */
    private final Map<EntityType, List<Variant>> variantsByType = new ConcurrentHashMap<>();
    private final Map<String, Variant> variantsById = new ConcurrentHashMap<>();
    /**
     * Set false only by clear(); startTicking, scanChunk and every tick check it, so work already
     * scheduled stops itself after shutdown.
     */
    private volatile boolean active = true;
    private final TickFailureDiagnostics tickFailureDiagnostics = new TickFailureDiagnostics();

    /**
     * At most one tick job per entity UUID; callbacks compare the mapped object by identity to
     * learn whether they are still current.
     */
    private final Map<UUID, TickableVariant> tickables = new ConcurrentHashMap<>();

    public VariantService(TheosisPlugin plugin, ConfigService cfg, ArcaneLanternService lanterns) {
        this.plugin = plugin;
        this.cfg = cfg;
        this.lanterns = lanterns;
        this.KEY_VARIANT = new NamespacedKey(plugin, "variant_id");
        this.KEY_SPAWNLING = new NamespacedKey(plugin, "variant_spawnling");
        this.KEY_PLAYER_TIER = new NamespacedKey(plugin, "player_tier");
    }


    public TheosisPlugin plugin() { return plugin; }
    public ConfigService config() { return cfg; }
    public Random rng() { return rng; }


    public void register(Variant v) {
        variantsById.put(v.id(), v);
        variantsByType.computeIfAbsent(v.type(), k -> new CopyOnWriteArrayList<>()).add(v);
    }

    /**
     * Deactivates first, so a startTicking racing with this call either bails or withdraws its own
     * job, then cancels every mapped job before emptying the registries. Closing the diagnostics
     * silences any later tick-failure logs.
     */
    public void clear() {
        active = false;
        tickFailureDiagnostics.close();
        tickables.forEach(this::removeTickable);
        tickables.clear();
        variantsByType.clear();
        variantsById.clear();
    }


    /**
     * Needs both the runtime flag and the variants.enabled setting, which defaults to true.
     */
    public boolean moduleEnabled() {
        return active && cfg.variants().getBoolean("variants.enabled", true);
    }

    /**
     * A null world counts as disabled. Besides the plugin-wide check, the variants config can list
     * world names, matched trimmed and case-insensitively; null list entries are skipped.
     */
    public boolean isDisabledWorld(World w) {
        if (w == null || cfg.isWorldDisabled(w)) return true;
        List<String> local = cfg.variants().getStringList("variants.disabled_worlds");
        if (local == null) return false;
        return local.stream().anyMatch(s -> s != null && s.trim().equalsIgnoreCase(w.getName()));
    }

    public boolean ignoreCreative() { return cfg.variants().getBoolean("variants.ignore_creative", true); }
    public boolean ignoreSpectator() { return cfg.variants().getBoolean("variants.ignore_spectator", true); }

    /**
     * Players are exempt in a disabled world, in creative or spectator mode while the matching
     * setting is on (default on), or where the lantern service reports protection.
     */
    public boolean canAffect(Player p) {
        if (p == null) return false;
        if (isDisabledWorld(p.getWorld())) return false;
        if (ignoreCreative() && p.getGameMode() == GameMode.CREATIVE) return false;
        if (ignoreSpectator() && p.getGameMode() == GameMode.SPECTATOR) return false;
        if (lanterns != null && lanterns.isProtected(p.getLocation())) return false;
        return true;
    }



    /**
     * Clamps the stored tier to 1..5; no player or no stored value gives 1. Example: stored 7
     * gives 5, stored 0 gives 1.
     */
    public int tierOf(Player p) {
        if (p == null) return 1;
        Integer t = p.getPersistentDataContainer().get(KEY_PLAYER_TIER, PersistentDataType.INTEGER);
        if (t == null) return 1;
        if (t < 1) return 1;
        if (t > 5) return 5;
        return t;
    }


    /**
     * Only a flag byte of exactly 1 counts; tryAssignVariant skips such mobs.
     */
    public boolean isSpawnling(LivingEntity e) {
        Byte b = e.getPersistentDataContainer().get(KEY_SPAWNLING, PersistentDataType.BYTE);
        return b != null && b == (byte) 1;
    }
    /**
     * Only the flag is read back by isSpawnling; the scoreboard tag is written alongside it.
     */
    public void markSpawnling(LivingEntity e) {
        e.getPersistentDataContainer().set(KEY_SPAWNLING, PersistentDataType.BYTE, (byte) 1);
        e.addScoreboardTag("theosis_spawnling");
    }


    public String getVariantId(LivingEntity e) {
        return e.getPersistentDataContainer().get(KEY_VARIANT, PersistentDataType.STRING);
    }

    /**
     * Null when the mob has no stored id or its id is no longer registered.
     */
    public Variant getVariant(LivingEntity e) {
        String id = getVariantId(e);
        if (id == null) return null;
        return variantsById.get(id);
    }

    /**
     * Returns an immutable snapshot, so callers can iterate while variants are registered or
     * cleared.
     */
    public Collection<Variant> registeredVariants() {
        return List.copyOf(variantsById.values());
    }

    public Variant getVariant(String id) {
        return variantsById.get(id);
    }

    public boolean hasVariant(LivingEntity e) {
        return getVariantId(e) != null;
    }

    /**
     * Stores the id, adds a general tag plus one per id, then starts or stops the tick job to
     * match the new variant. Switching variants leaves the earlier id's tag in place.
     */
    public void setVariant(LivingEntity e, Variant v) {
        PersistentDataContainer pdc = e.getPersistentDataContainer();
        pdc.set(KEY_VARIANT, PersistentDataType.STRING, v.id());
        e.addScoreboardTag("theosis_variant");
        e.addScoreboardTag("theosis_variant:" + v.id());
        if (v.needsTick()) startTicking(e, v); else stopTicking(e.getUniqueId());
    }

    /**
     * Removes only the stored id and the tick job; scoreboard tags stay, and restoreRuntimeState
     * strips them itself when it drops an unknown id.
     */
    public void clearVariant(LivingEntity e) {
        e.getPersistentDataContainer().remove(KEY_VARIANT);
        stopTicking(e.getUniqueId());
    }


    /**
     * An absent or empty list allows every reason. Entries are trimmed and upper-cased to match
     * enum names; unknown names are ignored, so a list holding only unknown names allows none.
     */
    public boolean allowedSpawnReason(CreatureSpawnEvent.SpawnReason r) {
        List<String> list = cfg.variants().getStringList("variants.allowed_spawn_reasons");
        if (list == null || list.isEmpty()) return true;
        for (String s : list) {
            if (s == null) continue;
            try {
                if (CreatureSpawnEvent.SpawnReason.valueOf(s.trim().toUpperCase(Locale.ROOT)) == r) return true;
            } catch (IllegalArgumentException ignored) {
            }
        }
        return false;
    }


    /**
     * Cheap checks come first: module switch, world, existing variant, spawnling flag, spawn
     * reason and lantern barrier. Only then are the type's variants filtered by enabled flag,
     * positive chance and their own eligibility.
     */
    public void tryAssignVariant(LivingEntity mob, CreatureSpawnEvent e) {
        if (!moduleEnabled()) return;
        if (mob == null) return;

        if (isDisabledWorld(mob.getWorld())) return;

        if (hasVariant(mob)) return;

        if (isSpawnling(mob)) return;

        if (!allowedSpawnReason(e.getSpawnReason())) return;

        if (lanterns != null && lanterns.isInsideBarrier(mob.getLocation())) return;
        List<Variant> list = variantsByType.get(mob.getType());
        if (list == null || list.isEmpty()) return;
        // Chances act as absolute probabilities, not weights: their sum is the chance that any
        // variant is chosen, and a sum of 1 or more gives every eligible spawn one.
        List<Variant> enabled = new ArrayList<>();
        double total = 0D;
        for (Variant v : list) {
            if (!v.enabled()) continue;
            if (v.chance() <= 0D) continue;
            if (!v.isEligible(mob, e)) continue;
            enabled.add(v);
            total += v.chance();
        }
        if (enabled.isEmpty() || total <= 0D) return;
        // Example: chances 0.1 and 0.2 give total 0.3. A roll of 0.5 is at least 0.3, so no
        // variant. A roll of 0.25 passes; the running sum reaches 0.1, then 0.3, and 0.25 < 0.3
        // picks the second.
        double roll = rng.nextDouble();
        if (roll >= total) return;
        double pick = roll;
        Variant chosen = null;
        double acc = 0D;
        for (Variant v : enabled) {
            acc += v.chance();
            if (pick < acc) { chosen = v; break; }
        }
        // Only a fallback: the running sum adds the same chances in the same order as total, so a
        // roll below total is matched inside the loop.
        if (chosen == null) chosen = enabled.get(0);
        // The variant is stored before onSpawn runs, so the hook already sees it through
        // getVariant.
        setVariant(mob, chosen);
        chosen.onSpawn(mob, e);
    }


    /**
     * Works as test-and-set: a true result records nowMs, starting a new cooldown. Example: last
     * 1000, now 1500, cooldown 1000 gives 500 < 1000, so false and nothing written; at now 2000 it
     * returns true and stores 2000. No stored value counts as ready.
     */
    public boolean cdReady(LivingEntity e, NamespacedKey key, long nowMs, long cdMs) {
        Long last = e.getPersistentDataContainer().get(key, PersistentDataType.LONG);
        if (last != null && (nowMs - last) < cdMs) return false;
        e.getPersistentDataContainer().set(key, PersistentDataType.LONG, nowMs);
        return true;
    }



    /**
     * Each loaded chunk in an enabled world is scanned on the region that owns it; the chunk is
     * fetched again by coordinates inside the task, and scanChunk restarts ticking for stored
     * variants.
     */
    public void rebuildRuntimeStateFromWorlds() {
        tickables.clear();
        for (World w : Bukkit.getWorlds()) {
            if (isDisabledWorld(w)) continue;
            for (Chunk chunk : w.getLoadedChunks()) {
                int chunkX = chunk.getX();
                int chunkZ = chunk.getZ();
                TheosisScheduler.region(plugin, w, chunkX, chunkZ, () -> scanChunk(w.getChunkAt(chunkX, chunkZ)));
            }
        }
    }
    /**
     * Used both for rebuilds and when entities load; does nothing once the service is inactive.
     */
    public void scanChunk(Chunk chunk) {
        if (!active || chunk == null || isDisabledWorld(chunk.getWorld())) return;
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof LivingEntity living) restoreRuntimeState(living);
        }
    }

    /**
     * Each attempt takes a random column within range on both axes and skips columns whose chunk
     * the current region thread does not own. Heights are tried nearest first (0, +1, -1 up to
     * ±3); a spot needs solid ground below and passable feet and head blocks, and is rejected
     * inside a lantern barrier. Returns a block-centred location keeping the origin's facing, or
     * null.
     */
    public Location findSafe(Location origin, int attempts, int range) {
        if (origin == null || origin.getWorld() == null) return null;
        World w = origin.getWorld();
        int baseX = origin.getBlockX();
        int baseY = origin.getBlockY();
        int baseZ = origin.getBlockZ();
        int safeRange = Math.max(0, range);

        for (int i = 0; i < attempts; i++) {
            // Example: range 2 gives nextInt(5) - 2, an offset from -2 to 2. A negative range is
            // treated as 0, so only the origin column is tried.
            int x = baseX + rng.nextInt(safeRange * 2 + 1) - safeRange;
            int z = baseZ + rng.nextInt(safeRange * 2 + 1) - safeRange;
            // x >> 4 converts block to chunk coordinates and floors negatives too, so block -1
            // lands in chunk -1.
            if (!TheosisRegionOwnership.isOwned(w, x >> 4, z >> 4)) continue;

            int[] ys = {0, 1, -1, 2, -2, 3, -3};
            for (int dy : ys) {
                int y = baseY + dy;
                Block feet = w.getBlockAt(x, y, z);
                Block head = w.getBlockAt(x, y + 1, z);
                Block below = w.getBlockAt(x, y - 1, z);
                if (below.getType().isSolid() && feet.isPassable() && head.isPassable()) {
                    Location l = new Location(w, x + 0.5, y, z + 0.5, origin.getYaw(), origin.getPitch());
                    // Moves on to the next height, not the next column.
                    if (lanterns != null && lanterns.isInsideBarrier(l)) continue;
                    return l;
                }
            }
        }
        return null;
    }

    /**
     * The callback runs on whichever region thread checked the final column, or at once on the
     * caller's thread when the origin or its world is missing or attempts is not positive. The
     * origin is cloned so the caller changing it later does not move the search.
     */
    public void findSafeAsync(Location origin, int attempts, int range, Consumer<Location> result) {
        if (origin == null || origin.getWorld() == null || attempts <= 0) {
            result.accept(null);
            return;
        }
        findSafeAttempt(origin.clone(), attempts, Math.max(0, range), result);
    }

    /**
     * Picks the column on the current thread, then checks it on the region that owns that column;
     * a miss recurses from inside that task, so each attempt may hop to another region. The chain
     * ends by passing a location or, after the last attempt, null.
     */
    private void findSafeAttempt(Location origin, int attemptsLeft, int range, Consumer<Location> result) {
        World w = origin.getWorld();
        int baseX = origin.getBlockX(), baseY = origin.getBlockY(), baseZ = origin.getBlockZ();
        int x = baseX + rng.nextInt(range * 2 + 1) - range;
        int z = baseZ + rng.nextInt(range * 2 + 1) - range;
        // Only used to select the owning region; y stays at the origin's height.
        Location candidateRegion = new Location(w, x, baseY, z);
        TheosisScheduler.region(plugin, candidateRegion, () -> {
            int[] ys = {0, 1, -1, 2, -2, 3, -3};
            for (int dy : ys) {
                int y = baseY + dy;
                Block feet = w.getBlockAt(x, y, z);
                Block head = w.getBlockAt(x, y + 1, z);
                Block below = w.getBlockAt(x, y - 1, z);
                if (below.getType().isSolid() && feet.isPassable() && head.isPassable()) {
                    Location l = new Location(w, x + 0.5, y, z + 0.5, origin.getYaw(), origin.getPitch());
                    if (lanterns != null && lanterns.isInsideBarrier(l)) continue;
                    result.accept(l);
                    return;
                }
            }
            if (attemptsLeft <= 1) result.accept(null);
            else findSafeAttempt(origin, attemptsLeft - 1, range, result);
        });
    }


    /**
     * An id with no registered variant is removed along with both its tags, leaving a plain mob;
     * known ids that tick get their job back.
     */
    private void restoreRuntimeState(LivingEntity living) {
        String id = getVariantId(living);
        if (id == null) return;
        Variant variant = variantsById.get(id);
        if (variant == null) {
            clearVariant(living);
            living.removeScoreboardTag("theosis_variant");
            living.removeScoreboardTag("theosis_variant:" + id);
            return;
        }
        if (variant.needsTick()) startTicking(living, variant);
    }

    /**
     * Reads the mapped job and keeps it if it already serves this same entity object and variant.
     * Otherwise it swaps in a new job with putIfAbsent or a conditional replace, retrying if
     * another thread changed the entry meanwhile. The old job is cancelled only after the swap
     * succeeds, and if clear() ran during the swap the new job is withdrawn instead of scheduled.
     */
    private void startTicking(LivingEntity living, Variant variant) {
        if (!active) return;
        UUID id = living.getUniqueId();
        while (true) {
            TickableVariant current = tickables.get(id);
            if (current != null && current.matches(living, variant)) return;
            TickableVariant replacement = new TickableVariant(living, variant);
            boolean installed = current == null
                    ? tickables.putIfAbsent(id, replacement) == null
                    : tickables.replace(id, current, replacement);
            if (!installed) continue;
            if (current != null) current.cancel();
            if (!active) {
                removeTickable(id, replacement);
                return;
            }
            scheduleTickable(id, replacement);
            return;
        }
    }

    private void scheduleTickable(UUID id, TickableVariant tickable) {
        // Repeats every tickIntervalTicks, at least 1, after a 2-tick delay on the entity's
        // scheduler; the second callback removes this job from the map.
        long period = Math.max(1L, tickable.variant().tickIntervalTicks());
        ScheduledTask task = TheosisScheduler.entityTimer(
                plugin, tickable.entity(),
                () -> tickOne(id, tickable, System.currentTimeMillis()),
                () -> removeTickable(id, tickable),
                2L, period);
        tickable.attach(task);
        // If the job stopped being the mapped one while its task was being scheduled, cancelling
        // here stops the task from outliving it.
        if (tickables.get(id) != tickable) tickable.cancel();
    }

    private void stopTicking(UUID id) {
        TickableVariant tickable = tickables.remove(id);
        if (tickable != null) tickable.cancel();
    }

    private void removeTickable(UUID id, TickableVariant tickable) {
        // Conditional remove: cancels only when this exact job is still mapped, so a stale
        // callback cannot remove its replacement.
        if (tickables.remove(id, tickable)) tickable.cancel();
    }

    private void tickOne(UUID id, TickableVariant tickable, long nowMs) {
        // A job that is no longer mapped, or runs after clear(), cancels itself.
        if (!active || tickables.get(id) != tickable) {
            tickable.cancel();
            return;
        }
        LivingEntity living = tickable.entity();
        Variant variant = tickable.variant();
        // Invalid, dead or disabled-world mobs lose their job, but the stored id stays, so a later
        // scan can restart it.
        if (!living.isValid() || living.isDead() || isDisabledWorld(living.getWorld())
                || variant == null || !variant.needsTick()) {
            removeTickable(id, tickable);
            return;
        }
        // Any Throwable from the hook is caught and logged here instead of escaping into the
        // scheduler.
        try {
            variant.onTick(living, nowMs);
        } catch (Throwable failure) {
            reportTickFailure(id, variant, failure);
        }
    }

    /**
     * acquire returns 0 to stay silent, 1 to log a signature once in its window, and 2 when the
     * signature table is full.
     */
    private void reportTickFailure(UUID entityId, Variant variant, Throwable failure) {
        try {
            String variantId = variant.id();
            int report = tickFailureDiagnostics.acquire(variantId, failure, System.nanoTime());
            if (report == 0) return;
            String limit = report == 2
                    ? " Diagnostic signature limit reached (64); sampling additional errors once per 60s."
                    : " Repeated errors with this signature are limited to once per 60s.";
            plugin.getLogger().log(Level.WARNING, "[Variants] onTick failed for '"
                    + variantId + "' (entity " + entityId + ")." + limit, failure);
        } catch (Throwable ignored) {
            // Exception reporting must never affect the scheduler path.
        }
    }

    /**
     * Rate-limits tick-failure logs per signature: variant id, exception class, top stack frame
     * and message hash, plus the same three for the root cause. Each signature logs at most once
     * per 60 s. Methods are synchronized because tick tasks may call in from different threads.
     */
    static final class TickFailureDiagnostics {
        private static final int MAX_SIGNATURES = 64;
        private static final long WINDOW_NANOS = TimeUnit.SECONDS.toNanos(60L);

        private final Map<FailureSignature, Long> lastReported = new HashMap<>();
        private boolean overflowReported;
        private long lastOverflow;
        private boolean closed;

        synchronized int acquire(String variantId, Throwable failure, long now) {
            if (closed) return 0;
            Throwable cause = failure;
            // Follows the cause chain at most 8 links deep and stops at a self-referencing cause,
            // so a cyclic chain cannot loop forever.
            for (int depth = 0; depth < 8; depth++) {
                Throwable next = cause.getCause();
                if (next == null || next == cause) break;
                cause = next;
            }
            StackTraceElement origin = origin(failure);
            long messageHash = messageFingerprint(failure.getMessage());
            FailureSignature signature = new FailureSignature(variantId,
                    failure.getClass().getName(), origin, messageHash,
                    cause.getClass().getName(), cause == failure ? origin : origin(cause),
                    cause == failure ? messageHash : messageFingerprint(cause.getMessage()));
            Long previous = lastReported.get(signature);
            if (previous != null) {
                if (now - previous < WINDOW_NANOS) return 0;
            } else if (lastReported.size() >= MAX_SIGNATURES) {
                lastReported.values().removeIf(at -> now - at >= WINDOW_NANOS);
                if (lastReported.size() >= MAX_SIGNATURES) {
                    if (overflowReported && now - lastOverflow < WINDOW_NANOS) return 0;
                    overflowReported = true;
                    lastOverflow = now;
                    return 2;
                }
            }
            // A repeat after its window also lands here and restarts that signature's window.
            lastReported.put(signature, now);
            return 1;
        }

        /**
         * Permanent: once closed, acquire always answers 0.
         */
        synchronized void close() {
            closed = true;
            lastReported.clear();
            overflowReported = false;
            lastOverflow = 0L;
        }

        private static StackTraceElement origin(Throwable failure) {
            StackTraceElement[] trace = failure.getStackTrace();
            // Top frame, or null when the trace is empty.
            return trace.length == 0 ? null : trace[0];
        }

        /**
         * Signatures keep only this 64-bit hash of the message: each char mixes in its low byte,
         * then its high byte, by xor then multiply. A null message hashes to 0.
         */
        private static long messageFingerprint(String message) {
            if (message == null) return 0L;
            long hash = 0xcbf29ce484222325L;
            for (int i = 0; i < message.length(); i++) {
                char character = message.charAt(i);
                hash = (hash ^ (character & 0xff)) * 0x100000001b3L;
                hash = (hash ^ (character >>> 8)) * 0x100000001b3L;
            }
            return hash;
        }

        /**
         * Record equality over all seven components is what lets a signature serve as the map key.
         */
        private record FailureSignature(String variantId, String type, StackTraceElement origin,
                                        long messageHash, String causeType,
                                        StackTraceElement causeOrigin, long causeMessageHash) {}
    }

    /**
     * One tick job: the entity and variant it serves plus its scheduled task. cancel() is
     * idempotent, and attach() after cancel() cancels the new task at once, so a task scheduled
     * for an already cancelled job does not keep running.
     */
    private static final class TickableVariant {
        private final LivingEntity entity;
        private final Variant variant;
        private ScheduledTask task;
        private boolean cancelled;

        private TickableVariant(LivingEntity entity, Variant variant) {
            this.entity = entity;
            this.variant = variant;
        }

        private LivingEntity entity() { return entity; }
        private Variant variant() { return variant; }

        private synchronized boolean matches(LivingEntity entity, Variant variant) {
            return !cancelled && this.entity == entity && this.variant == variant;
        }

        private synchronized void attach(ScheduledTask task) {
            if (cancelled) {
                task.cancel();
                return;
            }
            this.task = task;
        }

        private synchronized void cancel() {
            if (cancelled) return;
            cancelled = true;
            if (task != null) task.cancel();
        }
    }


    /**
     * Thin readers over the variants config for variant code; cfg.variants() is consulted on every
     * call.
     */
    public double cfgDouble(String path, double def) { return cfg.variants().getDouble(path, def); }
    public int cfgInt(String path, int def) { return cfg.variants().getInt(path, def); }
    public boolean cfgBool(String path, boolean def) { return cfg.variants().getBoolean(path, def); }
    public List<String> cfgStringList(String path) { return cfg.variants().getStringList(path); }
    public ConfigurationSection sec(String path) { return cfg.variants().getConfigurationSection(path); }
}
