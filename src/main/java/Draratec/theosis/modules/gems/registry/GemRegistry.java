/*
 * Maps lower-cased gem ids to GemType values in insertion order, rejects a second registration of
 * the same id, and looks ids up regardless of case.
 */
package draratec.theosis.modules.gems.registry;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import draratec.theosis.modules.gems.api.GemType;

/**
 * Hör en id → GemType. Inga dubbletter i runtime (fail-fast).
 */
public final class GemRegistry {
    private final Map<String, GemType> byId = new LinkedHashMap<>();

    public void register(GemType gem) {
        // Lower-casing with Locale.ROOT makes "Ruby" and "ruby" the same key, so the second
        // registration throws.
        String id = gem.id().toLowerCase(Locale.ROOT);
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate gem id: " + id);
        }
        byId.put(id, gem);
    }

    public GemType get(String id) {
        // A null id returns null instead of failing in toLowerCase.
        if (id == null) return null;
        return byId.get(id.toLowerCase(Locale.ROOT));
    }

    public Collection<GemType> all() {
        return Collections.unmodifiableCollection(byId.values());
    }
}
