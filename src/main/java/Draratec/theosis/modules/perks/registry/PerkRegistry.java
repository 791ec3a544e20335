package draratec.theosis.modules.perks.registry;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import draratec.theosis.modules.perks.api.PerkType;

/**
 * Holds id → PerkType. No duplicates at runtime (fail-fast). Per-perk perks.yml overrides are
 * resolved by PerkType itself, so the registry only stores the types in registration order.
 */
public final class PerkRegistry {
    /**
     * Keys are the lowercased perk ids, so register and get must apply the same Locale.ROOT
     * lowering. Insertion order is kept for tab completion and the hub listing.
     */
    private final Map<String, PerkType> byId = new LinkedHashMap<>();

    public void register(PerkType perk) {
        String id = perk.id().toLowerCase(Locale.ROOT);
        // Ids differing only in case count as duplicates and fail registration.
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate perk id: " + id);
        }
        byId.put(id, perk);
    }

    public PerkType get(String id) {
        // A null id returns null rather than throwing.
        if (id == null) return null;
        return byId.get(id.toLowerCase(Locale.ROOT));
    }

    public Collection<PerkType> all() {
        return Collections.unmodifiableCollection(byId.values());
    }

    public int size() {
        return byId.size();
    }
}
