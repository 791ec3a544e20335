// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.inventory;

public interface AnvilInventory extends Inventory {
    @Deprecated
    String getRenameText();

    @Deprecated
    int getRepairCost();

    @Deprecated
    void setRepairCost(int levels);

    @Deprecated
    int getMaximumRepairCost();

    @Deprecated
    void setMaximumRepairCost(int levels);

    @Deprecated
    void setRepairCostAmount(int amount);

    ItemStack getFirstItem();

    void setFirstItem(ItemStack item);

    ItemStack getSecondItem();
}
