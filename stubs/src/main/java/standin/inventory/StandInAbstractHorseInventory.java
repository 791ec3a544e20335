// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.inventory;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AbstractHorseInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** The inventory of a horse-like animal that is not a horse (donkey, mule...): slot 0 the saddle, slot 1 the armor. */
public class StandInAbstractHorseInventory extends StandInInventory implements AbstractHorseInventory {
    public StandInAbstractHorseInventory(InventoryHolder holder, String title) {
        super(holder, InventoryType.CHEST, 2, title);
    }

    @Override
    public ItemStack getSaddle() {
        return getItem(0);
    }

    @Override
    public void setSaddle(ItemStack stack) {
        setItem(0, stack);
    }

    public ItemStack getArmor() {
        return getItem(1);
    }

    public void setArmor(ItemStack stack) {
        setItem(1, stack);
    }
}
