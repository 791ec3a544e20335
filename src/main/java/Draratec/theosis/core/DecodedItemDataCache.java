package draratec.theosis.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** Remembers decoded item data by its raw stored string, so equal strings are decoded once. */
public final class DecodedItemDataCache<T> {
    private static final int MAX_ENTRIES = 512;

    private final Function<String, T> decoder;
    private final Map<String, T> cache = Collections.synchronizedMap(new LinkedHashMap<>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, T> eldest) { return size() > MAX_ENTRIES; }
    });

    public DecodedItemDataCache(Function<String, T> decoder) {
        this.decoder = decoder;
    }

    public T get(String raw) {
        return cache.computeIfAbsent(raw, decoder);
    }
}
