// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<Sound> SOUNDS = new SimpleRegistry<>(Sound.class);

    T get(NamespacedKey key);

    final class SimpleRegistry<T extends Enum<T> & Keyed> implements Registry<T> {
        private final Map<NamespacedKey, T> map = new LinkedHashMap<>();

        protected SimpleRegistry(Class<T> type) {
            for (T entry : type.getEnumConstants()) {
                map.put(entry.getKey(), entry);
            }
        }

        @Override
        public T get(NamespacedKey key) {
            return map.get(key);
        }

        @Override
        public Iterator<T> iterator() {
            return Collections.unmodifiableCollection(map.values()).iterator();
        }
    }
}
