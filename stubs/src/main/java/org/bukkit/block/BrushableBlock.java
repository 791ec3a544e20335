// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.block;

import org.bukkit.inventory.ItemStack;

public interface BrushableBlock extends org.bukkit.block.TileState, org.bukkit.loot.Lootable {
    ItemStack getItem();
}
