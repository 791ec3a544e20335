// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.entity;

import org.bukkit.inventory.AbstractHorseInventory;
import org.bukkit.inventory.InventoryHolder;

public interface AbstractHorse extends Vehicle, InventoryHolder, Tameable {
    AbstractHorseInventory getInventory();
}
