// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.inventory;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.MerchantInventory;

/** A merchant's trade slots: 0 and 1 the offered items, 2 the result; plus the selected trade index. */
public class StandInMerchantInventory extends StandInInventory implements MerchantInventory {

    public StandInMerchantInventory(InventoryHolder holder, String title) {
        super(holder, InventoryType.MERCHANT, InventoryType.MERCHANT.getDefaultSize(), title);
    }

}
