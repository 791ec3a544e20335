package draratec.theosis.modules.chiselarcane;

import java.util.ArrayList;
import java.util.List;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.LangService;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Receta shaped del Cincel Arcano. Disposición por defecto:
 * <pre>
 *    S    // S = STONECUTTER
 *    C    // C = CRAFTING_TABLE
 *    H    // H = HOPPER
 * </pre>
 * El ItemStack resultante se etiqueta con una clave persistente para
 * que {@link #isChiselArcane(ItemStack)} lo reconozca.
 */
public final class ChiselArcaneRecipe {

    /** Valor canónico de la PDC del item. */
    public static final String PDC_KEY_VALUE = "chisel_arcane_item";

    private final TheosisPlugin plugin;
    private final NamespacedKey recipeKey;
    private final NamespacedKey pdcKey;
    private final LangService lang;

    public ChiselArcaneRecipe(TheosisPlugin plugin, LangService lang) {
        this.plugin = plugin;
        this.lang = lang;
        this.recipeKey = new NamespacedKey(plugin, "chisel_arcane_recipe");
        this.pdcKey = new NamespacedKey(plugin, PDC_KEY_VALUE);
    }

    public void register() {
        // Outside the allowed window the recipe is not registered at all; only a warning is
        // logged.
        if (!plugin.recipeRegistryChangesAllowed()) {
            plugin.getLogger().warning("[ChiselArcane] Recipe registration skipped outside the cold-start window.");
            return;
        }
        // The key is removed first because Bukkit.addRecipe rejects a key that is already
        // registered.
        Bukkit.removeRecipe(this.recipeKey);
        // A null locale gives the default-language name and lore.
        ItemStack result = buildItem(null);
        ShapedRecipe shaped = new ShapedRecipe(this.recipeKey, result);
        // The shape is a single centre column. matchesMatrix separately requires the other six
        // slots to be empty.
        shaped.shape(" S ", " C ", " H ");
        shaped.setIngredient('S', Material.STONECUTTER);
        shaped.setIngredient('C', Material.CRAFTING_TABLE);
        shaped.setIngredient('H', Material.HOPPER);
        if (!Bukkit.addRecipe(shaped)) {
            plugin.getLogger().severe("[ChiselArcane] Bukkit rejected recipe " + recipeKey + ".");
        }
    }

    public void unregister() {
        // Outside the window the recipe stays registered.
        if (!plugin.recipeRegistryChangesAllowed()) {
            return;
        }
        Bukkit.removeRecipe(this.recipeKey);
    }

    public ItemStack buildItem(String locale) {
        ItemStack item = new ItemStack(Material.STONECUTTER);
        localizeItem(item, locale);
        return item;
    }

    /**
     * Aplica nombre, lore, flags y PDC localizados sobre el STONECUTTER dado,
     * modificándolo en sitio. Ignora items nulos o de otro material.
     */
    public void localizeItem(ItemStack item, String locale) {
        if (item == null || item.getType() != Material.STONECUTTER) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        String baseName = locale == null
                ? this.lang.tr("chisel_arcane.name")
                : this.lang.tr(locale, "chisel_arcane.name");
        // A translation marked "<missing:" falls back to the built-in name. A missing lore gets no
        // fallback and keeps the item's current lore.
        if (baseName == null || baseName.contains("<missing:")) baseName = "&5Chisel Arcano";
        meta.setDisplayName(LangService.color(baseName));
        String loreRaw = locale == null
                ? this.lang.tr("chisel_arcane.lore")
                : this.lang.tr(locale, "chisel_arcane.lore");
        if (loreRaw != null && !loreRaw.contains("<missing:")) {
            List<String> lore = new ArrayList<>();
            // Literal backslash-n sequences in the language string count as line breaks and blank
            // lines are dropped. If every line is blank, the existing lore is kept.
            for (String line : loreRaw.replace("\\n", "\n").split("\n")) {
                if (!line.isBlank()) {
                    lore.add(LangService.color(line));
                }
            }
            if (!lore.isEmpty()) {
                meta.setLore(lore);
            }
        }
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_PLACED_ON);
        // Etiqueta interna del item (PDC = pdcKey) para reconocimiento.
        meta.getPersistentDataContainer().set(this.pdcKey, PersistentDataType.BYTE, (byte) 1);
        // Both the numeric model data and the string selector are set, so either lookup can find
        // the model.
        meta.setCustomModelData(732001);
        // Selector de modelo por string en el componente de custom model data.
        draratec.theosis.util.CustomModelDataCompat.applyString(
                meta, "theosis:chisel_arcane");
        item.setItemMeta(meta);
    }

    ItemStack buildDisplayItem() {
        return this.buildDisplayItem(732002, "theosis:chisel_arcane/display");
    }

    ItemStack buildDisplayItem(ChiselArcaneModelData.DisplayPart part) {
        return this.buildDisplayItem(part.modelData, part.selector);
    }

    /**
     * This returns null when the meta is missing or either compat helper fails, so callers must
     * handle null.
     */
    private ItemStack buildDisplayItem(int modelData, String selector) {
        ItemStack item = new ItemStack(Material.STONECUTTER);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        meta.setCustomModelData(modelData);
        if (!draratec.theosis.util.CustomModelDataCompat.applyString(
                meta, selector)) return null;
        if (!draratec.theosis.util.ItemModelCompat.apply(meta, "minecraft:air")) return null;
        item.setItemMeta(meta);
        return item;
    }

    /** True si el item es el Cincel Arcano colocado por este módulo. */
    public boolean isChiselArcane(ItemStack item) {
        if (item == null || item.getType() != Material.STONECUTTER) return false;
        // A stack without meta cannot carry the mark, so it is rejected before getItemMeta is
        // called.
        if (!item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        Byte mark = meta.getPersistentDataContainer().get(this.pdcKey, PersistentDataType.BYTE);
        return mark != null && mark == (byte) 1;
    }

    /** Verifica la disposición 3x3 contra el patrón esperado. */
    public boolean matchesMatrix(CraftingInventory inv) {
        if (inv == null) return false;
        ItemStack[] matrix = inv.getMatrix();
        // Only a 3x3 grid can match. A 2x2 player grid fails on the length check.
        if (matrix == null || matrix.length != 9) return false;
        // S en slot 1 = " S " en columna central. C en slot 4. H en slot 7.
        // Columna central: slot 1 (Stonecutter), slot 4 (Crafting Table), slot 7 (Hopper).
        for (int i = 0; i < matrix.length; i++) {
            // Every slot outside the centre column must be empty, so extra items reject the
            // layout. A null slot counts as AIR.
            Material expected = switch (i) {
                case 1 -> Material.STONECUTTER;
                case 4 -> Material.CRAFTING_TABLE;
                case 7 -> Material.HOPPER;
                default -> Material.AIR;
            };
            ItemStack stack = matrix[i];
            Material actual = stack == null ? Material.AIR : stack.getType();
            if (actual != expected) return false;
        }
        return true;
    }

    public NamespacedKey pdcKey() {
        return this.pdcKey;
    }
}
