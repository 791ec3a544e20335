// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.persistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * In-memory PersistentDataContainer: each key maps to the primitive form of its value (as produced
 * by the type's toPrimitive). Values are copied on the way in and out, so callers never share
 * arrays, lists or nested containers with the store.
 */
public final class MapDataContainer implements PersistentDataContainer {
    private static final PersistentDataAdapterContext CONTEXT = MapDataContainer::new;
    private static final List<Class<?>> PRIMITIVES = List.of(
            Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class, String.class,
            byte[].class, int[].class, long[].class);

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(value, "value");
        P primitive = type.toPrimitive(value, CONTEXT);
        if (primitive == null || !type.getPrimitiveType().isInstance(primitive)) {
            throw new IllegalArgumentException("The type " + type.getClass().getName()
                    + " produced no primitive of " + type.getPrimitiveType().getName());
        }
        values.put(key, copyValue(primitive));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Objects.requireNonNull(type, "type");
        Object raw = values.get(Objects.requireNonNull(key, "key"));
        return raw != null && type.getPrimitiveType().isInstance(raw);
    }

    @Override
    public boolean has(NamespacedKey key) {
        return values.containsKey(Objects.requireNonNull(key, "key"));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Objects.requireNonNull(type, "type");
        Object raw = values.get(Objects.requireNonNull(key, "key"));
        if (raw == null) {
            return null;
        }
        Class<P> primitiveType = type.getPrimitiveType();
        if (!primitiveType.isInstance(raw)) {
            throw new IllegalArgumentException("The value stored under " + key + " is a "
                    + raw.getClass().getSimpleName() + ", not a " + primitiveType.getSimpleName());
        }
        return type.fromPrimitive(primitiveType.cast(copyValue(raw)), CONTEXT);
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        // A key whose stored value has a different primitive type yields the default here, whereas
        // the interface's default getOrDefault in Paper calls get directly and so throws for such
        // a key.
        C value = has(key, type) ? get(key, type) : null;
        return value != null ? value : defaultValue;
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(values.keySet()));
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(Objects.requireNonNull(key, "key"));
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public void copyTo(PersistentDataContainer other, boolean replace) {
        if (!(other instanceof MapDataContainer target)) {
            throw new IllegalArgumentException("Cannot copy into " + other);
        }
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            if (replace || !target.values.containsKey(entry.getKey())) {
                target.values.put(entry.getKey(), copyValue(entry.getValue()));
            }
        }
    }

    /** A deep copy of this container. */
    public MapDataContainer copy() {
        MapDataContainer copy = new MapDataContainer();
        copyTo(copy, true);
        return copy;
    }

    /**
     * This container as plain java.lang / java.util values: keys become "namespace:key", nested
     * containers become maps (arrays of them become Map[]), lists become ArrayLists.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((key, value) -> out.put(key.toString(), encode(value)));
        return out;
    }

    /** Reverses {@link #serialize()}. */
    public static MapDataContainer deserialize(Map<String, ?> map) {
        MapDataContainer container = new MapDataContainer();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            NamespacedKey key = NamespacedKey.fromString(entry.getKey());
            if (key == null) {
                throw new IllegalArgumentException("Invalid key: " + entry.getKey());
            }
            container.values.put(key, copyValue(decode(entry.getValue())));
        }
        return container;
    }

    /**
     * This container in a form that survives YAML as well as Java object streams: each key
     * ("namespace:key") maps to {type: tag, value: payload}, where the payload holds only strings,
     * integers, doubles, lists and maps, and the tag names the primitive type to restore.
     */
    public Map<String, Object> serializeTyped() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((key, value) -> out.put(key.toString(), tag(value)));
        return out;
    }

    /** Reverses {@link #serializeTyped()}. */
    public static MapDataContainer deserializeTyped(Map<?, ?> map) {
        MapDataContainer container = new MapDataContainer();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            NamespacedKey key = NamespacedKey.fromString(String.valueOf(entry.getKey()));
            if (key == null) {
                throw new IllegalArgumentException("Invalid key: " + entry.getKey());
            }
            container.values.put(key, copyValue(untag(entry.getValue())));
        }
        return container;
    }

    private static Map<String, Object> tag(Object value) {
        Map<String, Object> out = new LinkedHashMap<>();
        Object payload;
        String type;
        if (value instanceof Byte b) {
            type = "byte";
            payload = b.intValue();
        } else if (value instanceof Short s) {
            type = "short";
            payload = s.intValue();
        } else if (value instanceof Integer i) {
            type = "int";
            payload = i;
        } else if (value instanceof Long l) {
            type = "long";
            payload = l;
        } else if (value instanceof Float f) {
            type = "float";
            payload = f.doubleValue();
        } else if (value instanceof Double d) {
            type = "double";
            payload = d;
        } else if (value instanceof String s) {
            type = "string";
            payload = s;
        } else if (value instanceof byte[] a) {
            type = "byte[]";
            List<Integer> list = new ArrayList<>(a.length);
            for (byte b : a) {
                list.add((int) b);
            }
            payload = list;
        } else if (value instanceof int[] a) {
            type = "int[]";
            List<Integer> list = new ArrayList<>(a.length);
            for (int i : a) {
                list.add(i);
            }
            payload = list;
        } else if (value instanceof long[] a) {
            type = "long[]";
            List<Long> list = new ArrayList<>(a.length);
            for (long l : a) {
                list.add(l);
            }
            payload = list;
        } else if (value instanceof MapDataContainer c) {
            type = "container";
            payload = c.serializeTyped();
        } else if (value instanceof PersistentDataContainer[] a) {
            type = "container[]";
            List<Object> list = new ArrayList<>(a.length);
            for (PersistentDataContainer c : a) {
                list.add(((MapDataContainer) c).serializeTyped());
            }
            payload = list;
        } else if (value instanceof List<?> list) {
            type = "list";
            List<Object> tagged = new ArrayList<>(list.size());
            list.forEach(element -> tagged.add(tag(element)));
            payload = tagged;
        } else {
            throw new IllegalArgumentException("Not a storable primitive: " + value.getClass().getName());
        }
        out.put("type", type);
        out.put("value", payload);
        return out;
    }

    private static Object untag(Object tagged) {
        if (!(tagged instanceof Map<?, ?> map) || !(map.get("type") instanceof String type)
                || !map.containsKey("value")) {
            throw new IllegalArgumentException("Not a typed value: " + tagged);
        }
        Object payload = map.get("value");
        return switch (type) {
            case "byte" -> ((Number) payload).byteValue();
            case "short" -> ((Number) payload).shortValue();
            case "int" -> ((Number) payload).intValue();
            case "long" -> ((Number) payload).longValue();
            case "float" -> ((Number) payload).floatValue();
            case "double" -> ((Number) payload).doubleValue();
            case "string" -> (String) payload;
            case "byte[]" -> {
                List<?> list = (List<?>) payload;
                byte[] a = new byte[list.size()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = ((Number) list.get(i)).byteValue();
                }
                yield a;
            }
            case "int[]" -> {
                List<?> list = (List<?>) payload;
                int[] a = new int[list.size()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = ((Number) list.get(i)).intValue();
                }
                yield a;
            }
            case "long[]" -> {
                List<?> list = (List<?>) payload;
                long[] a = new long[list.size()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = ((Number) list.get(i)).longValue();
                }
                yield a;
            }
            case "container" -> deserializeTyped((Map<?, ?>) payload);
            case "container[]" -> {
                List<?> list = (List<?>) payload;
                PersistentDataContainer[] a = new PersistentDataContainer[list.size()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = deserializeTyped((Map<?, ?>) list.get(i));
                }
                yield a;
            }
            case "list" -> {
                List<Object> out = new ArrayList<>();
                ((List<?>) payload).forEach(element -> out.add(untag(element)));
                yield out;
            }
            default -> throw new IllegalArgumentException("Unknown value type: " + type);
        };
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MapDataContainer other) || values.size() != other.values.size()) {
            return false;
        }
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            if (!other.values.containsKey(entry.getKey())
                    || !valueEquals(entry.getValue(), other.values.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            hash += entry.getKey().hashCode() ^ valueHash(entry.getValue());
        }
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(entry.getKey()).append('=').append(valueString(entry.getValue()));
        }
        return sb.append('}').toString();
    }

    // Checks that the value is a primitive the container can hold and returns an unshared copy.
    private static Object copyValue(Object value) {
        if (value instanceof byte[] a) {
            return a.clone();
        }
        if (value instanceof int[] a) {
            return a.clone();
        }
        if (value instanceof long[] a) {
            return a.clone();
        }
        if (value instanceof MapDataContainer c) {
            return c.copy();
        }
        if (value instanceof PersistentDataContainer[] a) {
            PersistentDataContainer[] copy = new PersistentDataContainer[a.length];
            for (int i = 0; i < a.length; i++) {
                copy[i] = (PersistentDataContainer) copyValue(Objects.requireNonNull(a[i], "container"));
            }
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            for (Object element : list) {
                copy.add(copyValue(Objects.requireNonNull(element, "list element")));
            }
            return Collections.unmodifiableList(copy);
        }
        if (value != null && PRIMITIVES.contains(value.getClass())) {
            return value;
        }
        throw new IllegalArgumentException("Not a storable primitive: "
                + (value == null ? "null" : value.getClass().getName()));
    }

    private static Object encode(Object value) {
        if (value instanceof MapDataContainer c) {
            return c.serialize();
        }
        if (value instanceof PersistentDataContainer[] a) {
            Map<?, ?>[] maps = new Map<?, ?>[a.length];
            for (int i = 0; i < a.length; i++) {
                maps[i] = ((MapDataContainer) a[i]).serialize();
            }
            return maps;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            list.forEach(element -> out.add(encode(element)));
            return out;
        }
        return copyValue(value);
    }

    @SuppressWarnings("unchecked")
    private static Object decode(Object value) {
        if (value instanceof Map<?, ?> map) {
            return deserialize((Map<String, ?>) map);
        }
        if (value instanceof Map<?, ?>[] maps) {
            PersistentDataContainer[] out = new PersistentDataContainer[maps.length];
            for (int i = 0; i < maps.length; i++) {
                out[i] = deserialize((Map<String, ?>) maps[i]);
            }
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            list.forEach(element -> out.add(decode(element)));
            return out;
        }
        return value;
    }

    private static boolean valueEquals(Object a, Object b) {
        if (a instanceof List<?> la && b instanceof List<?> lb) {
            if (la.size() != lb.size()) {
                return false;
            }
            for (int i = 0; i < la.size(); i++) {
                if (!valueEquals(la.get(i), lb.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return Objects.deepEquals(a, b);
    }

    private static int valueHash(Object value) {
        if (value instanceof List<?> list) {
            int hash = 1;
            for (Object element : list) {
                hash = 31 * hash + valueHash(element);
            }
            return hash;
        }
        return Arrays.deepHashCode(new Object[] {value});
    }

    private static String valueString(Object value) {
        if (value.getClass().isArray()) {
            String s = Arrays.deepToString(new Object[] {value});
            return s.substring(1, s.length() - 1);
        }
        if (value instanceof List<?> list) {
            StringBuilder sb = new StringBuilder("[");
            for (Object element : list) {
                if (sb.length() > 1) {
                    sb.append(", ");
                }
                sb.append(valueString(element));
            }
            return sb.append(']').toString();
        }
        return String.valueOf(value);
    }
}
