/*
 * Turns configured groups (group name to a list of namespaced biome keys) into an immutable index
 * from each key to its upper-cased group names. matches() finds a key's groups and returns true if
 * the caller's predicate accepts any one of them.
 */
package draratec.theosis.modules.structures;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class CustomBiomeMappings {
    private final Map<String, Set<String>> aliases;

    CustomBiomeMappings(Map<String, List<String>> groups) {
        Map<String, Set<String>> index = new HashMap<>();
        groups.forEach((group, keys) -> keys.forEach(key -> {
            String normalized = normalize(key);
            // Null keys and keys without a colon are skipped, so a plain name like "desert" never
            // gets a group.
            if (normalized == null || !normalized.contains(":")) return;
            index.computeIfAbsent(normalized, ignored -> new HashSet<>())
                    .add(group.toUpperCase(Locale.ROOT));
        }));
        Map<String, Set<String>> immutable = new HashMap<>();
        index.forEach((key, values) -> immutable.put(key, Set.copyOf(values)));
        aliases = Map.copyOf(immutable);
    }

    /**
     * A key that is not in the index gets the empty set, so the result is false.
     */
    boolean matches(String key, Predicate<String> match) {
        String normalized = normalize(key);
        return normalized != null && aliases.getOrDefault(normalized, Set.of())
                .stream().anyMatch(match);
    }

    /**
     * Trimming and lower-casing here make "  Minecraft:Plains " and "minecraft:plains" the same
     * key when building the index and when looking keys up.
     */
    static String normalize(String key) {
        return key == null ? null : key.trim().toLowerCase(Locale.ROOT);
    }
}
