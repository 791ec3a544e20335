/*
 * Keeps a future deadline per player, read from a clock in milliseconds. Expired entries are
 * dropped when read and swept from the whole map at most once per interval during put.
 */
package draratec.theosis.modules.perks.listener;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

final class PerkDeadlines {

    private static final long CLEANUP_INTERVAL_MS = 60_000L;

    private final ConcurrentHashMap<UUID, Long> deadlines = new ConcurrentHashMap<>();
    private final AtomicLong nextCleanup = new AtomicLong();
    private final LongSupplier clock;

    PerkDeadlines() {
        this(System::currentTimeMillis);
    }

    PerkDeadlines(LongSupplier clock) {
        this.clock = clock;
    }

    /**
     * Returns the deadline only while it is still ahead; the two-argument remove deletes an
     * expired entry only if no newer value replaced it.
     */
    long get(UUID playerId) {
        Long deadline = deadlines.get(playerId);
        if (deadline == null) return 0L;
        if (deadline > clock.getAsLong()) return deadline;
        deadlines.remove(playerId, deadline);
        return 0L;
    }

    void put(UUID playerId, long deadline) {
        long now = clock.getAsLong();
        long cleanup = nextCleanup.get();
        // nextCleanup starts at 0, so the first put sweeps; the compare-and-set lets just one
        // caller run the sweep per 60 s.
        if (now >= cleanup && nextCleanup.compareAndSet(cleanup, now + CLEANUP_INTERVAL_MS)) {
            deadlines.entrySet().removeIf(entry -> entry.getValue() <= now);
        }
        // Deadlines not after now are ignored, and merge keeps the later value, so put never
        // shortens a deadline.
        if (deadline > now) deadlines.merge(playerId, deadline, Math::max);
    }

    void clear() {
        deadlines.clear();
    }
}
