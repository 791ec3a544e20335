// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.block;

public interface Container extends org.bukkit.block.TileState, org.bukkit.inventory.InventoryHolder {
    org.bukkit.inventory.Inventory getSnapshotInventory();
}
