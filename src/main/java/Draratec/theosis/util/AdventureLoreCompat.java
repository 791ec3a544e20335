/*
 * Reads and writes an item's lore as Adventure components. When ItemMeta exposes public lore()
 * accessors, both directions call them directly. Otherwise it reaches the private "lore" field of
 * the runtime meta class. It converts each line through JSON, using CraftBukkit's CraftChatMessage
 * on one side and Adventure's Gson serializer on the other. Reflection failures in either path
 * surface as IllegalStateException rather than a silent fallback.
 */
package draratec.theosis.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.inventory.meta.ItemMeta;

/** Reads and writes lore as Adventure components on Paper, or through CraftBukkit internals on Spigot. */
public final class AdventureLoreCompat {
    /**
     * Adventure components and the internal lore lines meet only through JSON text, so this
     * serializer is the bridge in both directions of the fallback path.
     */
    private static final GsonComponentSerializer GSON = GsonComponentSerializer.gson();
    /**
     * Resolved once at class load; a null here selects the field-based fallback for every later
     * read, and the setter below does the same for writes.
     */
    private static final Method PAPER_LORE_GETTER = findPublicMethod(ItemMeta.class, "lore");
    private static final Method PAPER_LORE_SETTER = findPublicMethod(ItemMeta.class, "lore", List.class);

    private AdventureLoreCompat() { }

    /**
     * Returns null for a null meta or an absent lore, otherwise a new list the caller may change
     * without touching the meta.
     */
    public static List<Component> getLore(ItemMeta meta) {
        if (meta == null) return null;
        if (PAPER_LORE_GETTER != null) {
            try {
                Object value = PAPER_LORE_GETTER.invoke(meta);
                if (value == null) return null;
                List<?> raw = (List<?>) value;
                List<Component> result = new ArrayList<>(raw.size());
                // Entries that are not Components are dropped silently, so the result can be
                // shorter than the stored lore.
                for (Object line : raw) if (line instanceof Component component) result.add(component);
                return result;
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("No se pudo leer el lore Adventure de Paper", ex);
            }
        }
        try {
            // Searches the runtime class and then its superclasses, because the field may be
            // declared on a CraftBukkit parent of the concrete meta type.
            Field loreField = findField(meta.getClass(), "lore");
            if (loreField == null) throw new NoSuchFieldException(meta.getClass().getName() + ".lore");
            loreField.setAccessible(true);
            Object value = loreField.get(meta);
            if (value == null) return null;
            List<?> raw = (List<?>) value;
            List<Component> result = new ArrayList<>(raw.size());
            Method toJson = null;
            for (Object line : raw) {
                // Null lines are skipped, so they neither appear in the result nor decide which
                // toJSON overload is used.
                if (line == null) continue;
                // Resolved lazily from the first real line's class and then reused for the rest;
                // an empty or all-null lore never loads CraftChatMessage.
                if (toJson == null) toJson = findCraftChatMethod(meta, "toJSON", line.getClass());
                String json = (String) toJson.invoke(null, line);
                result.add(GSON.deserialize(json));
            }
            return result;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("No se pudo leer el lore Adventure interno de Spigot", ex);
        }
    }

    /**
     * On the accessor path the list, null included, is passed straight through, and its handling
     * is left to the server.
     */
    public static void setLore(ItemMeta meta, List<? extends Component> lore) {
        if (meta == null) return;
        if (PAPER_LORE_SETTER != null) {
            try {
                PAPER_LORE_SETTER.invoke(meta, lore);
                return;
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("No se pudo guardar el lore Adventure de Paper", ex);
            }
        }
        try {
            Field loreField = findField(meta.getClass(), "lore");
            if (loreField == null) throw new NoSuchFieldException(meta.getClass().getName() + ".lore");
            loreField.setAccessible(true);
            // Null or empty lore clears the field to null instead of storing an empty list.
            if (lore == null || lore.isEmpty()) { loreField.set(meta, null); return; }
            Method fromJson = findCraftChatMethod(meta, "fromJSON", String.class);
            List<Object> internalLore = new ArrayList<>(lore.size());
            for (Component line : lore) {
                if (line == null) continue;
                internalLore.add(fromJson.invoke(null, GSON.serialize(line)));
            }
            // When every entry was null the field is cleared as well, matching the empty-list case
            // above.
            loreField.set(meta, internalLore.isEmpty() ? null : internalLore);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("No se pudo guardar el lore Adventure interno de Spigot", ex);
        }
    }

    /**
     * Returns null instead of throwing, so the static fields above can record absence.
     */
    private static Method findPublicMethod(Class<?> type, String name, Class<?>... parameters) {
        try { return type.getMethod(name, parameters); } catch (NoSuchMethodException ignored) { return null; }
    }
    private static Field findField(Class<?> type, String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try { return current.getDeclaredField(name); } catch (NoSuchFieldException ignored) { }
        }
        return null;
    }
    // The method lives in a version-specific CraftBukkit package, beside ItemMeta.
    // Its parameter type varies, so resolve a public overload accepting the argument
    // while using the real meta's class loader.
    private static Method findCraftChatMethod(ItemMeta meta, String name, Class<?> argumentType)
            throws ReflectiveOperationException {
        // Example: a meta in "org.bukkit.craftbukkit.inventory" gives the root
        // "org.bukkit.craftbukkit" and loads "org.bukkit.craftbukkit.util.CraftChatMessage".
        String packageName = meta.getClass().getPackageName();
        int inventoryIndex = packageName.lastIndexOf(".inventory");
        if (inventoryIndex < 0) throw new ClassNotFoundException(
                "Paquete CraftBukkit desconocido: " + packageName);
        String craftRoot = packageName.substring(0, inventoryIndex);
        Class<?> craftChat = Class.forName(
                craftRoot + ".util.CraftChatMessage", true, meta.getClass().getClassLoader());
        // Only single-argument public methods are considered, and the first match in getMethods
        // order is returned.
        for (Method method : craftChat.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 1) {
                Class<?> parameter = method.getParameterTypes()[0];
                if (parameter.isAssignableFrom(argumentType)) return method;
            }
        }
        throw new NoSuchMethodException(craftChat.getName() + "#" + name);
    }
}
