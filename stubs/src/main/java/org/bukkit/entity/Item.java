// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    int getPickupDelay();

    ItemStack getItemStack();

    void setItemStack(ItemStack stack);

    void setPickupDelay(int delay);

    void setOwner(UUID owner);
}
