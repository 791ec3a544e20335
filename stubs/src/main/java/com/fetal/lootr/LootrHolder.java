// Stand-in for the LootrPlugin plugin API (not the real plugin): only what the project reaches by reflection.
package com.fetal.lootr;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** One player's own inventory of a registered chest (its key "world,x,y,z"). */
public class LootrHolder implements InventoryHolder {
    private final String chestKey;
    private final Inventory inventory;

    public LootrHolder(String chestKey, int size) {
        this.chestKey = chestKey;
        this.inventory = Bukkit.createInventory(this, size);
    }

    public String getChestKey() {
        return chestKey;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
