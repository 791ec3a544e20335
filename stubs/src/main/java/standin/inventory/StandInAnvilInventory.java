// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.inventory;

import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** An anvil: slot 0 the first item, 1 the second, 2 the result; plus rename text and repair costs. */
public class StandInAnvilInventory extends StandInInventory implements AnvilInventory {
    private String renameText;
    private int repairCost;
    private int maximumRepairCost = 40;
    private Location location;

    public StandInAnvilInventory(InventoryHolder holder, String title) {
        super(holder, InventoryType.ANVIL, InventoryType.ANVIL.getDefaultSize(), title);
    }

    /** The anvil block this screen was opened at (set by whoever opens it), else as any inventory. */
    @Override
    public Location getLocation() {
        return location != null ? location.clone() : super.getLocation();
    }

    public void setLocation(Location location) {
        this.location = location == null ? null : location.clone();
    }

    /** The text typed in the rename field, or null when none was typed. */
    @Override
    public String getRenameText() {
        return renameText;
    }

    @Override
    public int getRepairCost() {
        return repairCost;
    }

    @Override
    public void setRepairCost(int levels) {
        this.repairCost = levels;
    }

    @Override
    public int getMaximumRepairCost() {
        return maximumRepairCost;
    }

    @Override
    public void setMaximumRepairCost(int levels) {
        if (levels < 0) {
            throw new IllegalArgumentException("Maximum repair cost must be positive (or 0)");
        }
        this.maximumRepairCost = levels;
    }

    /** The stand-in plays no vanilla take of the result, so nothing uses this amount. */
    @Override
    public void setRepairCostAmount(int amount) {
    }

    @Override
    public ItemStack getFirstItem() {
        return getItem(0);
    }

    @Override
    public void setFirstItem(ItemStack item) {
        setItem(0, item);
    }

    @Override
    public ItemStack getSecondItem() {
        return getItem(1);
    }

    public ItemStack getResult() {
        return getItem(2);
    }

    public void setResult(ItemStack item) {
        setItem(2, item);
    }
}
