// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/** Metadata of one block: per key, at most one value per owning plugin. */
final class MetadataMap {
    private final Map<String, List<MetadataValue>> values = new HashMap<>();

    void setMetadata(String key, MetadataValue value) {
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be null");
        }
        List<MetadataValue> list = values.computeIfAbsent(key, k -> new ArrayList<>());
        list.removeIf(old -> old.getOwningPlugin() == value.getOwningPlugin());
        list.add(value);
    }

    List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(values.getOrDefault(key, List.of()));
    }

    boolean hasMetadata(String key) {
        List<MetadataValue> list = values.get(key);
        return list != null && !list.isEmpty();
    }

    void removeMetadata(String key, Plugin plugin) {
        List<MetadataValue> list = values.get(key);
        if (list != null) {
            list.removeIf(value -> value.getOwningPlugin() == plugin);
            if (list.isEmpty()) {
                values.remove(key);
            }
        }
    }

    boolean isEmpty() {
        return values.isEmpty();
    }
}
