// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.inventory;

import org.bukkit.inventory.HorseInventory;
import org.bukkit.inventory.InventoryHolder;

/** A horse's inventory: slot 0 the saddle, slot 1 the armor. */
public class StandInHorseInventory extends StandInAbstractHorseInventory implements HorseInventory {
    public StandInHorseInventory(InventoryHolder holder, String title) {
        super(holder, title);
    }
}
