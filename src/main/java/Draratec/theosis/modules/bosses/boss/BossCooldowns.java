/*
 * Per-key cooldown gate in a plain HashMap: ready returns true and books the next allowed time
 * only when due, so unknown keys start ready.
 */
package draratec.theosis.modules.bosses.boss;

import java.util.HashMap;
import java.util.Map;

public final class BossCooldowns {
    private final Map<String, Long> nextAt = new HashMap<>();

    public boolean ready(String key, long now, long cooldownMs) {
        long next = nextAt.getOrDefault(key, 0L);
        if (now < next) return false;
        nextAt.put(key, now + Math.max(0L, cooldownMs));
        return true;
    }
}
