/*
 * Manages one shapeless crafting recipe per lantern-type material, where that lantern plus rotten
 * flesh gives a marked copy. The mark is a byte 1 stored in the item's persistent data under
 * arcane_lantern_item, and isArcaneLantern tests for it. recipeMaterials maps each recipe key to
 * its lantern material: it identifies these recipes during crafting, picks the result material and
 * lists the keys to remove on unregister.
 */
package draratec.theosis.modules.arcane_lantern;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.LangService;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class ArcaneLanternRecipe {
    private final TheosisPlugin plugin;
    private final NamespacedKey itemMarkerKey;
    private final LangService lang;
    /**
     * Linked, so entries keep Material.values() order.
     */
    private final Map<NamespacedKey, Material> recipeMaterials = new LinkedHashMap<>();

    public ArcaneLanternRecipe(TheosisPlugin plugin, LangService lang) {
        this.plugin = plugin;
        this.itemMarkerKey = new NamespacedKey(plugin, "arcane_lantern_item");
        this.lang = lang;
    }

    public void register() {
        // When registry changes are not allowed, keys are still recorded so crafting is
        // recognised, but no recipe is added to or removed from the server.
        boolean mutateRegistry = plugin.recipeRegistryChangesAllowed();
        recipeMaterials.clear();
        for (Material material : Material.values()) {
            if (!isLantern(material) || !material.isItem()) continue;
            NamespacedKey key = recipeKey(material);
            recipeMaterials.put(key, material);
            if (mutateRegistry) {
                // Drops any recipe left under the same key before adding, so re-registration
                // starts clean.
                Bukkit.removeRecipe(key);
                register(key, material);
            }
        }
    }

    private void register(NamespacedKey key, Material lanternMaterial) {
        // The stored result uses the default language; the listener swaps in a per-player copy
        // while crafting.
        ShapelessRecipe recipe = new ShapelessRecipe(key, buildItem(lanternMaterial, null));
        recipe.addIngredient(lanternMaterial);
        recipe.addIngredient(Material.ROTTEN_FLESH);
        // A failed add is only logged; the key stays in recipeMaterials.
        if (!Bukkit.addRecipe(recipe)) {
            plugin.getLogger().warning("Could not register Arcane Lantern recipe " + key + ".");
        }
    }

    public void unregister() {
        if (plugin.recipeRegistryChangesAllowed()) {
            for (NamespacedKey key : new ArrayList<>(recipeMaterials.keySet())) {
                Bukkit.removeRecipe(key);
            }
            // These two keys are what recipeKey produces for LANTERN and SOUL_LANTERN, so they are
            // removed even when the map is empty.
            Bukkit.removeRecipe(new NamespacedKey(plugin, "arcane_lantern_recipe"));
            Bukkit.removeRecipe(new NamespacedKey(plugin, "arcane_soul_lantern_recipe"));
        }
        recipeMaterials.clear();
    }

    public boolean isArcaneRecipe(Recipe recipe) {
        return recipe instanceof Keyed keyed && recipeMaterials.containsKey(keyed.getKey());
    }

    /**
     * Tries the key map first, then the recipe's own result, and falls back to LANTERN. Example:
     * an unmapped recipe yielding SOUL_LANTERN gives SOUL_LANTERN, and a null recipe gives
     * LANTERN.
     */
    public Material resultMaterial(Recipe recipe) {
        if (recipe instanceof Keyed keyed) {
            Material material = recipeMaterials.get(keyed.getKey());
            if (isLantern(material)) {
                return material;
            }
        }
        Material result = recipe == null ? null : recipe.getResult().getType();
        return isLantern(result) ? result : Material.LANTERN;
    }

    public ItemStack buildItem(Material material, String locale) {
        // A null or non-lantern material becomes LANTERN, so the item is always a lantern type.
        Material safeMaterial = isLantern(material) ? material : Material.LANTERN;
        ItemStack item = new ItemStack(safeMaterial);
        ItemMeta meta = item.getItemMeta();
        // Without meta, the plain item is returned unmarked.
        if (meta == null) return item;
        meta.setDisplayName(translate(locale, "arcane_lantern.item.name"));
        String rawLore = translate(locale, "arcane_lantern.item.lore");
        List<String> lore = new ArrayList<>();
        // Literal backslash-n sequences in the translation become line breaks. The -1 limit keeps
        // trailing empty lines, so "A\nB\n" gives three lore lines: A, B and an empty line.
        for (String line : rawLore.replace("\\n", "\n").split("\n", -1)) {
            lore.add(LangService.color(line));
        }
        meta.setLore(lore);
        meta.getPersistentDataContainer().set(itemMarkerKey, PersistentDataType.BYTE, (byte) 1);
        // The enchantment is added ignoring level limits and hidden by the flag below, so the item
        // glows without showing it.
        meta.addEnchant(Enchantment.PROTECTION, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);
        return item;
    }

    public boolean isArcaneLantern(ItemStack item) {
        // The item must also be a lantern type, so the marker on any other item is ignored.
        if (item == null || !isLantern(item.getType()) || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        Byte marker = meta.getPersistentDataContainer().get(itemMarkerKey, PersistentDataType.BYTE);
        // Only the byte value 1 counts as marked.
        return marker != null && marker == 1;
    }

    /**
     * Matches by name: LANTERN itself or any material ending in _LANTERN, such as SOUL_LANTERN.
     * Null is false.
     */
    public boolean isLantern(Material material) {
        if (material == null) return false;
        String name = material.name();
        return name.equals("LANTERN") || name.endsWith("_LANTERN");
    }

    private NamespacedKey recipeKey(Material material) {
        // Example: SOUL_LANTERN gives the key arcane_soul_lantern_recipe in the plugin's
        // namespace.
        String materialId = material.name().toLowerCase(java.util.Locale.ROOT);
        return new NamespacedKey(plugin, "arcane_" + materialId + "_recipe");
    }

    /**
     * A null locale uses the language service's default translation.
     */
    private String translate(String locale, String key) {
        return locale == null ? lang.tr(key) : lang.tr(locale, key);
    }
}
