// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.util.io;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The serialized map that stands for an item stack or item meta in a Bukkit object stream. A
 * stack's meta is kept as a nested plain map (its class name under "=="), so reading a stack
 * resolves only the ItemStack itself; a meta class is revived through its public static
 * deserialize(Map).
 */
final class Wrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String TYPE_KEY = "==";
    private static final String ITEM_STACK = "ItemStack";
    private static final String META_KEY = "meta";

    final LinkedHashMap<String, Object> map;

    private Wrapper(LinkedHashMap<String, Object> map) {
        this.map = map;
    }

    static Wrapper of(ItemStack stack) {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        values.put(TYPE_KEY, ITEM_STACK);
        values.putAll(stack.serialize());
        if (values.get(META_KEY) instanceof ItemMeta meta) {
            values.put(META_KEY, metaMap(meta));
        }
        return new Wrapper(values);
    }

    static Wrapper of(ItemMeta meta) {
        return new Wrapper(metaMap(meta));
    }

    private static LinkedHashMap<String, Object> metaMap(ItemMeta meta) {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        values.put(TYPE_KEY, meta.getClass().getName());
        values.putAll(meta.serialize());
        return values;
    }

    /** The item stack or item meta this wrapper stands for. */
    Object revive() throws ReflectiveOperationException {
        Map<String, Object> values = new LinkedHashMap<>(map);
        Object type = values.remove(TYPE_KEY);
        if (!ITEM_STACK.equals(type)) {
            return reviveMeta(type, values);
        }
        if (values.get(META_KEY) instanceof Map<?, ?> metaValues) {
            Map<String, Object> copy = new LinkedHashMap<>();
            metaValues.forEach((k, v) -> copy.put((String) k, v));
            values.put(META_KEY, reviveMeta(copy.remove(TYPE_KEY), copy));
        }
        return ItemStack.deserialize(values);
    }

    private static ItemMeta reviveMeta(Object type, Map<String, Object> values) throws ReflectiveOperationException {
        if (!(type instanceof String className)) {
            throw new IllegalArgumentException("Missing serialized type");
        }
        Class<?> cls = Class.forName(className, false, Wrapper.class.getClassLoader());
        if (!ItemMeta.class.isAssignableFrom(cls)) {
            throw new IllegalArgumentException("Not an item meta class: " + className);
        }
        Method factory = cls.getMethod("deserialize", Map.class);
        if (!Modifier.isStatic(factory.getModifiers()) || !ItemMeta.class.isAssignableFrom(factory.getReturnType())) {
            throw new IllegalArgumentException("No static deserialize(Map) in " + className);
        }
        try {
            return (ItemMeta) factory.invoke(null, values);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException cause) {
                throw cause;
            }
            throw e;
        }
    }
}
