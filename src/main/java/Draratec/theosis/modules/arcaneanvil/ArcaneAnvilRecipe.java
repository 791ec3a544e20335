/*
 * Defines the arcane anvil item and its crafting recipe. buildItem makes an anvil with a localized
 * name and lore (with fallbacks), custom model data and a PDC marker byte of 1. register installs
 * a shapeless recipe for that item from the two configured ingredients. The package-level helpers
 * let listeners identify the recipe by key, check a crafting grid for exactly those two
 * ingredients in either order, and build model-only display items. isArcaneAnvilItem recognises
 * placed or held copies by the marker.
 */
package draratec.theosis.modules.arcaneanvil;

import java.util.List;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.LangService;
import draratec.theosis.util.CustomModelDataCompat;
import draratec.theosis.util.ItemModelCompat;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class ArcaneAnvilRecipe {

    private final TheosisPlugin plugin;
    private final NamespacedKey recipeKey;
    private final NamespacedKey itemMarkerKey;
    private final ArcaneAnvilConfig config;
    private final LangService lang;

    /**
     * This name serves as the key of the item's PDC marker.
     */
    private static final String PDC_KEY_VALUE = "arcane_anvil_item";

    public ArcaneAnvilRecipe(TheosisPlugin plugin, ArcaneAnvilConfig config, LangService lang) {
        this.plugin = plugin;
        this.recipeKey = new NamespacedKey(plugin, "arcane_anvil_recipe");
        this.itemMarkerKey = new NamespacedKey(plugin, PDC_KEY_VALUE);
        this.config = config;
        this.lang = lang;
    }

    public void register() {
        // register and unregister do nothing when the plugin disallows recipe registry changes.
        // Removing the key first lets a repeated register replace the existing recipe instead of
        // colliding with it.
        if (!plugin.recipeRegistryChangesAllowed()) return;
        Bukkit.removeRecipe(recipeKey);
        // A null locale makes the result use the plain lang.tr(key) text.
        ShapelessRecipe recipe = new ShapelessRecipe(recipeKey, buildItem(null));
        recipe.addIngredient(config.recipeIngredient1());
        recipe.addIngredient(config.recipeIngredient2());
        Bukkit.addRecipe(recipe);
    }

    public void unregister() {
        if (!plugin.recipeRegistryChangesAllowed()) return;
        Bukkit.removeRecipe(recipeKey);
    }

    public ItemStack buildItem(String locale) {
        ItemStack item = new ItemStack(Material.ANVIL);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        String name = locale == null
                ? lang.tr("chisel_arcane.arcane_anvil.name")
                : lang.tr(locale, "chisel_arcane.arcane_anvil.name");
        // A result containing "<missing:" counts as untranslated and is replaced by the built-in
        // fallback.
        if (name == null || name.contains("<missing:")) {
            name = "&5Arcane Anvil";
        }
        String loreRaw = locale == null
                ? lang.tr("chisel_arcane.arcane_anvil.lore")
                : lang.tr(locale, "chisel_arcane.arcane_anvil.lore");
        if (loreRaw == null || loreRaw.contains("<missing:")) {
            loreRaw = "&7Anvil arcano para procesos de Theosis.";
        }
        meta.setDisplayName(LangService.color(name));
        meta.setLore(List.of(LangService.color(loreRaw)));

        // isArcaneAnvilItem checks exactly this byte; without it, crafted anvils would not be
        // recognised.
        meta.getPersistentDataContainer().set(itemMarkerKey, PersistentDataType.BYTE, (byte) 1);
        meta.setCustomModelData(ArcaneAnvilModelData.ITEM);
        CustomModelDataCompat.applyString(meta, ArcaneAnvilModelData.ITEM_SELECTOR);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Returns null if the meta is missing or if either compat call returns false, so callers must
     * handle null.
     */
    ItemStack buildDisplayItem(ArcaneAnvilModelData.DisplayPart part) {
        ItemStack item = new ItemStack(Material.ANVIL);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;

        meta.setCustomModelData(part.modelData);
        if (!CustomModelDataCompat.applyString(meta, part.selector)) return null;
        if (!ItemModelCompat.apply(meta, "minecraft:air")) return null;

        item.setItemMeta(meta);
        return item;
    }

    boolean isRecipe(Recipe candidate) {
        return candidate instanceof Keyed keyed && recipeKey.equals(keyed.getKey());
    }

    /**
     * Counts occupied grid slots and returns false as soon as a third slot is occupied. Stack
     * amounts are ignored, so a slot holding 5 counts once. For example, ingredient2 in slot 0 and
     * ingredient1 in slot 4 gives count 2 and matches in reverse order. If both configured
     * ingredients are the same material, two slots of it are needed.
     */
    boolean matchesMatrix(CraftingInventory inventory) {
        Material first = null;
        Material second = null;
        int count = 0;
        for (ItemStack item : inventory.getMatrix()) {
            if (item == null || item.getType().isAir() || item.getAmount() <= 0) continue;
            count++;
            if (count == 1) {
                first = item.getType();
            } else if (count == 2) {
                second = item.getType();
            } else {
                return false;
            }
        }
        return count == 2
                && (first == config.recipeIngredient1() && second == config.recipeIngredient2()
                || first == config.recipeIngredient2() && second == config.recipeIngredient1());
    }

    /**
     * This is true only for an ANVIL whose meta holds the marker byte 1; an anvil without the
     * marker returns false.
     */
    public boolean isArcaneAnvilItem(ItemStack item) {
        if (item == null || item.getType() != Material.ANVIL || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        return meta.getPersistentDataContainer().get(itemMarkerKey, PersistentDataType.BYTE) != null
                && meta.getPersistentDataContainer().get(itemMarkerKey, PersistentDataType.BYTE) == (byte) 1;
    }
}
