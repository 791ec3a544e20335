/*
 * Sets an item's starting wear from its purity: a fraction of the material's maximum durability is
 * read from the plugin config under durability_by_purity, with built-in defaults, and written as
 * damage through the item's Damageable meta.
 */
package Draratec.theosis.util;

import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.model.Purity;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public final class DurabilityUtil {
    private DurabilityUtil() {}

    public static void applyByPurity(TheosisPlugin plugin, ItemStack it, Purity purity) {
        if (it == null || !it.hasItemMeta()) return;
        ItemMeta meta = it.getItemMeta();
        if (!(meta instanceof Damageable dmgMeta)) return; // no es dañable

        int max = it.getType().getMaxDurability();
        if (max <= 0) return; // no-dañable

        double frac = switch (purity) {
            case CRACKED   -> plugin.getConfig().getDouble("durability_by_purity.CRACKED", 0.99);
            case CHIPPED   -> plugin.getConfig().getDouble("durability_by_purity.CHIPPED", 0.80);
            case FLAWED   -> plugin.getConfig().getDouble("durability_by_purity.FLAWED",   0.50);
            case NORMAL   -> plugin.getConfig().getDouble("durability_by_purity.NORMAL",   0.20);
            case FLAWLESS   -> plugin.getConfig().getDouble("durability_by_purity.FLAWLESS",    0.05);
            case PERFECT   -> plugin.getConfig().getDouble("durability_by_purity.PERFECT",    0.00);
        };

        // With max 250 and FLAWED at 0.50 this gives floor(125.0) = 125; a fraction of 1.0 or more
        // is lowered to max - 1 so the item is never created broken, and a negative one becomes 0.
        int damage = (int) Math.floor(max * frac);
        if (damage >= max) damage = max - 1; // nunca romper
        if (damage < 0) damage = 0;

        dmgMeta.setDamage(damage);
        it.setItemMeta(meta);
    }
}
