/*
 * Defines what a backpack is: a BUNDLE whose persistent data container holds the flag key, along
 * with rarity, size and Base64-serialized contents under three more keys. saveContents serializes
 * an item list into that data and then mirrors a filtered copy into the bundle's own item list for
 * the vanilla preview. loadContents reverses this through a class filter, and refreshLorePreview
 * reloads the contents, re-syncs the preview and rewrites the lore. Each init call replaces the
 * shared instance, and get() returns null before the first call.
 */
package Draratec.theosis.backpack;

import Draratec.theosis.model.Rarity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public final class BackpackUtils {

    private static BackpackUtils INSTANCE;
    private final Plugin plugin;

    private final NamespacedKey KEY_FLAG;
    private final NamespacedKey KEY_RARITY;
    private final NamespacedKey KEY_SIZE;
    private final NamespacedKey KEY_CONTENTS;

    /**
     * Callers that cached get() earlier keep the previous instance after a later init.
     */
    public static BackpackUtils init(Plugin plugin) {
        return INSTANCE = new BackpackUtils(plugin);
    }
    public static BackpackUtils get() { return INSTANCE; }

    private BackpackUtils(Plugin plugin) {
        this.plugin = plugin;
        this.KEY_FLAG     = new NamespacedKey(plugin, "backpack_flag");
        this.KEY_RARITY   = new NamespacedKey(plugin, "backpack_rarity");
        this.KEY_SIZE     = new NamespacedKey(plugin, "backpack_size");
        this.KEY_CONTENTS = new NamespacedKey(plugin, "backpack_contents");
    }

    /**
     * Only the presence of the flag is checked, not its value, and any exception while reading the
     * meta counts as not a backpack.
     */
    public boolean isBackpack(ItemStack it) {
        if (it == null) return false;
        if (it.getType() != Material.BUNDLE) return false;
        if (!it.hasItemMeta()) return false;
        try {
            return it.getItemMeta().getPersistentDataContainer().has(KEY_FLAG, PersistentDataType.BYTE);
        } catch (Throwable ignore) { return false; }
    }

    /**
     * For example, MYTHIC stores size 27. saveContents then writes an encoded empty list, so the
     * contents key exists from the start, and refreshLorePreview adds lore showing 0 items.
     */
    public ItemStack makeBackpack(Rarity rarity) {
        final int size = sizeFor(rarity);

        ItemStack b = new ItemStack(Material.BUNDLE);
        ItemMeta meta = b.getItemMeta();
        meta.setDisplayName(titleFor(rarity));
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(KEY_FLAG,   PersistentDataType.BYTE,    (byte) 1);
        pdc.set(KEY_RARITY, PersistentDataType.STRING,  rarity.name());
        pdc.set(KEY_SIZE,   PersistentDataType.INTEGER, size);
        b.setItemMeta(meta);

        saveContents(b, new ArrayList<>());   // vacío
        refreshLorePreview(b);
        return b;
    }

    /**
     * The preview drops empty slots and nested backpacks and stops after 64 entries; 70 filled
     * slots show only the first 64, while the full list stays in the stored string.
     */
    private void syncBundlePreview(ItemStack backpack, List<ItemStack> items) {
        if (backpack == null || !isBackpack(backpack)) return;
        ItemMeta meta = backpack.getItemMeta();
        if (!(meta instanceof BundleMeta bm)) return;

        List<ItemStack> clean = new ArrayList<>();
        int added = 0;
        for (ItemStack it : items) {
            if (it == null || it.getType() == Material.AIR) continue;
            if (isBackpack(it)) continue;                 // filtra backpacks anidadas
            clean.add(it.clone());
            if (++added >= 64) break;                     // como mucho 64 entradas en el preview
        }
        bm.setItems(clean);
        backpack.setItemMeta(meta);
    }

    /**
     * A stored size is returned as it is; only when it is absent does the rarity decide, and a
     * non-backpack gives 0.
     */
    public int getBackpackSize(ItemStack backpack) {
        if (!isBackpack(backpack)) return 0;
        Integer n = backpack.getItemMeta().getPersistentDataContainer()
                .get(KEY_SIZE, PersistentDataType.INTEGER);
        if (n != null) return n;
        Rarity r = getBackpackRarity(backpack);
        return sizeFor(r);
    }

    /**
     * A missing, unknown or unreadable rarity name falls back to RARE, since valueOf throws for
     * names that are not constants and that exception is caught.
     */
    public Rarity getBackpackRarity(ItemStack backpack) {
        if (!isBackpack(backpack)) return Rarity.RARE;
        try {
            String s = backpack.getItemMeta().getPersistentDataContainer()
                    .get(KEY_RARITY, PersistentDataType.STRING);
            return (s == null) ? Rarity.RARE : Rarity.valueOf(s);
        } catch (Throwable ignore) { return Rarity.RARE; }
    }

    /**
     * RARE and EPIC both give 18 slots, MYTHIC gives 27 and any other rarity 9.
     */
    private int sizeFor(Rarity r) {
        return switch (r) {
            case RARE   -> 18;
            case EPIC   -> 18;
            case MYTHIC -> 27;
            default     -> 9;
        };
    }

    private String titleFor(Rarity r) {
        return switch (r) {
            case RARE    -> "§3Rare Backpack";
            case EPIC    -> "§dEpic Backpack";
            case MYTHIC  -> "§6Mythic Backpack";
            default-> "§7Backpack";
        };
    }

    /**
     * The stored string is written before the preview sync, because syncBundlePreview reads the
     * meta again and would otherwise save over the new contents. Failures are logged and leave the
     * item unchanged.
     */
    public void saveContents(ItemStack backpack, java.util.List<ItemStack> items) {
        if (!isBackpack(backpack)) return;
        try {
            String data = toBase64(items);
            ItemMeta meta = backpack.getItemMeta();
            meta.getPersistentDataContainer().set(KEY_CONTENTS, PersistentDataType.STRING, data);
            backpack.setItemMeta(meta);

            syncBundlePreview(backpack, items);
        } catch (Exception ex) {
            plugin.getLogger().warning("[Backpack] Error guardando contenido: " + ex.getMessage());
        }
    }

    /**
     * Non-backpacks, a missing or empty string, and any decoding or filter failure all yield an
     * empty list instead of an exception.
     */
    public List<ItemStack> loadContents(ItemStack backpack) {
        if (!isBackpack(backpack)) return new ArrayList<>();
        try {
            String data = backpack.getItemMeta().getPersistentDataContainer()
                    .get(KEY_CONTENTS, PersistentDataType.STRING);
            if (data == null || data.isEmpty()) return new ArrayList<>();
            return fromBase64(data);
        } catch (Exception ex) {
            plugin.getLogger().warning("[Backpack] Error leyendo contenido: " + ex.getMessage());
            return new ArrayList<>();
        }
    }

    private String toBase64(List<ItemStack> items) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream o = new BukkitObjectOutputStream(bout)) {
            // The format is an int count followed by that many objects, with null entries kept so
            // that slot positions survive a round trip.
            o.writeInt(items.size());
            for (ItemStack it : items) o.writeObject(it);
        }
        return Base64.getEncoder().encodeToString(bout.toByteArray());
    }

    private List<ItemStack> fromBase64(String base64) throws IOException, ClassNotFoundException {
        byte[] raw = Base64.getDecoder().decode(base64);
        List<ItemStack> out = new ArrayList<>();
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(raw))) {
            // The filter is set before the first read so that it applies to every object in the
            // stream.
            in.setObjectInputFilter(BackpackUtils::filterItemClasses);
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                Object o = in.readObject();
                // Objects that are not ItemStacks become null rather than being skipped, so
                // indices still line up with GUI slots.
                out.add((o instanceof ItemStack) ? (ItemStack) o : null);
            }
        }
        return out;
    }

    // Solo tipos que produce la serialización de ItemStack de Bukkit
    private static ObjectInputFilter.Status filterItemClasses(ObjectInputFilter.FilterInfo info) {
        // A null class means the filter is being asked only about limits such as depth or array
        // length, so the decision is left to other filters.
        Class<?> c = info.serialClass();
        if (c == null) return ObjectInputFilter.Status.UNDECIDED;
        while (c.isArray()) c = c.getComponentType();
        if (c.isPrimitive()) return ObjectInputFilter.Status.ALLOWED;
        String name = c.getName();
        // This check comes before the java.lang prefix test, so that package is rejected even
        // though the broader prefix is allowed; a rejected class makes readObject throw, which
        // loadContents turns into an empty list.
        if (name.startsWith("java.lang.invoke.")) return ObjectInputFilter.Status.REJECTED;
        boolean allowed = name.startsWith("java.lang.")
                || name.startsWith("java.util.")
                || name.startsWith("com.google.common.collect.")
                || name.startsWith("org.bukkit.");
        return allowed ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
    }

    public void refreshLorePreview(ItemStack backpack) {
        if (!isBackpack(backpack)) return;

        List<ItemStack> contents = loadContents(backpack);
        int size = getBackpackSize(backpack);
        // Only non-null, non-AIR entries count; with 18 slots, 17 items show as free and 18 as
        // full.
        int used = (int) contents.stream().filter(it -> it != null && it.getType() != Material.AIR).count();

        // The sync runs before meta2 is read, so meta2 already holds the new bundle items, and
        // setting it does not undo them.
        syncBundlePreview(backpack, contents);

        ItemMeta meta2 = backpack.getItemMeta();
        List<String> lore = new ArrayList<>();
        // The lore is replaced entirely rather than appended to, so any earlier lore lines are
        // dropped.
        lore.add(used >= size ? "§cLleno" : "§aLibre");
        lore.add("§7Click derecho: abrir");
        lore.add("§aSlots: §f" + size + "  §aItems: §f" + used);
        meta2.setLore(lore);
        backpack.setItemMeta(meta2);
    }

    private String prettify(String enumName) {
        // For example, EPIC becomes "Epic" and a name with underscores gets spaces in their place.
        String s = enumName.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

}
