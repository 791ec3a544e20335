// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.inventory;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.StonecutterInventory;

/** A stonecutter: slot 0 the input, slot 1 the result. */
public class StandInStonecutterInventory extends StandInInventory implements StonecutterInventory {
    public StandInStonecutterInventory(InventoryHolder holder, String title) {
        super(holder, InventoryType.STONECUTTER, InventoryType.STONECUTTER.getDefaultSize(), title);
    }

    public ItemStack getResult() {
        return getItem(1);
    }

    public void setResult(ItemStack item) {
        setItem(1, item);
    }
}
