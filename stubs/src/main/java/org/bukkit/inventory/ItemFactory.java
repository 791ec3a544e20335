// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {
    /** A new, empty meta for the material; null for air. */
    ItemMeta getItemMeta(Material material);

    boolean isApplicable(ItemMeta meta, Material material);

    /** Compares two metas, a null meta counting as an empty one. */
    boolean equals(ItemMeta meta1, ItemMeta meta2);

    /** The meta converted to the kind the material uses. */
    ItemMeta asMetaFor(ItemMeta meta, Material material);

    @Deprecated
    String getI18NDisplayName(ItemStack item);
}
