/*
 * Adds a coloured rarity label in front of an item's display name and can take it off again,
 * storing enough in the item's persistent data to restore the original name. refresh reads the
 * rarity tag and recovers the unprefixed base name through RarityItemNames. It then either writes
 * "prefix + base" and records the base, the prefix and an unnamed marker, or restores the base and
 * clears those records when the feature is off or the rarity is gone. Bundle contents are
 * refreshed recursively, and refreshInventory runs refresh over each slot. Each public method
 * returns whether anything changed.
 */
package draratec.theosis.core;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class RarityItemNameService {
    private final ConfigService config;
    /**
     * rarityKey reads the same "theosis_rarity" tag as TheosisDataKeys.RARITY. The other three
     * keys hold this class's own bookkeeping: the name without its prefix, the prefix last
     * applied, and a marker that the item had no custom name before the prefix was added.
     */
    private final NamespacedKey rarityKey;
    private final NamespacedKey baseKey;
    private final NamespacedKey prefixKey;
    private final NamespacedKey unnamedKey;

    public RarityItemNameService(Plugin plugin, ConfigService config) {
        this.config = config;
        this.rarityKey = new NamespacedKey(plugin, "theosis_rarity");
        this.baseKey = new NamespacedKey(plugin, "rarity_name_base");
        this.prefixKey = new NamespacedKey(plugin, "rarity_name_prefix");
        this.unnamedKey = new NamespacedKey(plugin, "rarity_name_unnamed");
    }

    public boolean refresh(ItemStack item) {
        return refresh(item, 0);
    }

    /**
     * A depth above 16 stops the recursion, so items nested deeper than that in bundles are left
     * as they are and report no change.
     */
    private boolean refresh(ItemStack item, int depth) {
        if (item == null || item.getType().isAir() || depth > 16) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }
        boolean changed = false;
        if (meta instanceof BundleMeta bundle) {
            // The bundle's items are copied into a list so the nested stacks can be updated in
            // place. The whole list is written back with setItems only if at least one of them
            // changed.
            ArrayList<ItemStack> contents = new ArrayList<>(bundle.getItems());
            boolean nestedChanged = false;
            for (ItemStack nested : contents) {
                nestedChanged |= refresh(nested, depth + 1);
            }
            if (nestedChanged) {
                bundle.setItems(contents);
                changed = true;
            }
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        Rarity rarity = Rarity.fromString(pdc.get(rarityKey, PersistentDataType.STRING), null);
        String previous = pdc.get(prefixKey, PersistentDataType.STRING);
        // Items with no rarity and no applied prefix are left untouched apart from their bundle
        // contents. Their meta is still saved when nested contents changed.
        if (rarity == null && previous == null) {
            if (changed) {
                item.setItemMeta(meta);
            }
            return changed;
        }

        String current = meta.hasDisplayName() ? meta.getDisplayName() : null;
        String stored = pdc.get(baseKey, PersistentDataType.STRING);
        String base = RarityItemNames.base(current, stored, previous);
        // An item counts as unnamed when it has no display name. It also counts as unnamed when it
        // carries the marker and its name, ignoring colour codes, still reads as prefix plus
        // stored base. A rename by a player therefore drops the marker.
        boolean unnamed = current == null || (pdc.has(unnamedKey, PersistentDataType.BYTE)
                && RarityItemNames.matchesRendered(current, stored, previous));
        // The feature is off when the config key is missing, and also when the rarity tag is
        // absent or cannot be parsed.
        boolean enabled = config.rarities().getBoolean("Show_raritie_item", false) && rarity != null;
        if (!enabled) {
            if (previous != null) {
                // An unnamed item gets a null display name back, so it shows its default name
                // again. Any other item gets its recovered base name.
                meta.setDisplayName(unnamed ? null : base);
                pdc.remove(baseKey);
                pdc.remove(prefixKey);
                pdc.remove(unnamedKey);
                changed = true;
            }
        } else {
            if (base == null) {
                // Falls back to the material name, e.g. DIAMOND_SWORD gives "Diamond Sword".
                base = materialName(item);
            }
            // The label is taken from rarity_item_names.<NAME>. If that is missing or blank, it is
            // built from rarities.<NAME>.color (default "&f") followed by the enum name.
            String label = config.rarities().getString("rarity_item_names." + rarity.name());
            if (label == null || label.isBlank()) {
                label = config.rarities().getString("rarities." + rarity.name() + ".color", "&f") + rarity.name();
            }
            // The trailing "§r" resets formatting, so the base name does not inherit the label's
            // colour.
            String prefix = LangService.color(label) + " §r";
            String rendered = prefix + base;
            // The name and data are rewritten only when one of the three values differs. Repeated
            // refreshes of an up-to-date item therefore return false, and callers skip writing the
            // slot.
            if (!Objects.equals(current, rendered)
                    || !Objects.equals(previous, prefix)
                    || !Objects.equals(stored, base)) {
                meta.setDisplayName(rendered);
                pdc.set(baseKey, PersistentDataType.STRING, base);
                pdc.set(prefixKey, PersistentDataType.STRING, prefix);
                if (unnamed) {
                    pdc.set(unnamedKey, PersistentDataType.BYTE, (byte) 1);
                } else {
                    pdc.remove(unnamedKey);
                }
                changed = true;
            }
        }
        if (changed) {
            item.setItemMeta(meta);
        }
        return changed;
    }

    public boolean refreshInventory(Inventory inventory) {
        return refreshInventory(inventory, 0);
    }

    private boolean refreshInventory(Inventory inventory, int depth) {
        boolean changed = false;
        // A changed stack is set back into its slot, because refresh only updates that stack's own
        // meta.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (refresh(item, depth)) {
                inventory.setItem(slot, item);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Lowercases the material enum name, splits it on underscores and capitalises each word.
     */
    private static String materialName(ItemStack item) {
        StringBuilder name = new StringBuilder();
        for (String word : item.getType().name().toLowerCase(Locale.ROOT).split("_")) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }
}
