package draratec.theosis.modules.arcanedecomposition;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Builds the named icons of the table and extraction menus. Names and lore arrive already
 * translated and coloured by LangService.
 */
final class ArcaneDecompositionGui {

    private ArcaneDecompositionGui() {
    }

    /**
     * A null or empty lore leaves the lore unset. The meta is always written back, so callers can
     * tag the icon's persistent data right away.
     */
    static ItemStack named(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.setDisplayName(name != null ? name : " ");
        if (lore != null && !lore.isEmpty()) meta.setLore(lore);
        // Icons never show attribute or enchantment tooltips.
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);
        return item;
    }
}
