package draratec.theosis.modules.structures.registry;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.structure.Structure;

/**
 * Tower templates loaded from disk, by id. Ids are the lower-cased .nbt file names without the
 * extension, e.g. "tower_desert".
 */
public final class StructureRegistry {
    /**
     * Filled once while the module enables, then only read. Insertion order is kept so listings
     * follow the load order.
     */
    private final Map<String, Structure> byId = new LinkedHashMap<>();

    public void register(String id, Structure structure) {
        String key = id.toLowerCase(Locale.ROOT);
        // Ids differing only in case count as duplicates; the loader catches this and skips the file.
        if (byId.containsKey(key)) {
            throw new IllegalStateException("Duplicate structure id: " + key);
        }
        byId.put(key, structure);
    }

    public Structure get(String id) {
        // A null id returns null rather than throwing.
        if (id == null) return null;
        return byId.get(id.toLowerCase(Locale.ROOT));
    }

    public int size() {
        return byId.size();
    }

    public Collection<String> ids() {
        return Collections.unmodifiableCollection(byId.keySet());
    }
}
