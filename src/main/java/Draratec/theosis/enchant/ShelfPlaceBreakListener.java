/*
 * Keeps a shelf's type tag across placing and breaking. On placement, the SHELF_TYPE string from
 * the held item's persistent data is copied onto the placed block's tile state. On breaking, a
 * block with that tag drops a fresh tagged shelf item instead of its normal drops.
 */
package Draratec.theosis.enchant;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;

import org.bukkit.block.TileState;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class ShelfPlaceBreakListener implements Listener {
    private final TheosisPlugin plugin;

    public ShelfPlaceBreakListener(TheosisPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent e) {
        ItemStack item = e.getItemInHand();
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String shelfType = pdc.get(DataKeys.SHELF_TYPE, PersistentDataType.STRING);
        // Items without the tag fall through to normal placement.
        if (shelfType == null) return; // không phải shelf custom

        // Gắn tag vào TileState
        if (e.getBlockPlaced().getState() instanceof TileState ts) {
            PersistentDataContainer btags = ts.getPersistentDataContainer();
            btags.set(DataKeys.SHELF_TYPE, PersistentDataType.STRING, shelfType);
            // update(true) forces the changed tile state to be written back to the block, so the
            // tag persists.
            ts.update(true);
        }
    }

    @EventHandler
    public void onBreak(BlockBreakEvent e) {
        // Only tile-state blocks can hold the tag, so other blocks break normally.
        if (!(e.getBlock().getState() instanceof TileState ts)) return;

        PersistentDataContainer btags = ts.getPersistentDataContainer();
        String shelfType = btags.get(DataKeys.SHELF_TYPE, PersistentDataType.STRING);
        if (shelfType == null) return;

        // Hủy drop mặc định và drop lại item có tag
        e.setDropItems(false);
        // The stored string is turned back into the enum with valueOf, so it must match a constant
        // name exactly.
        ShelfType t = ShelfType.valueOf(shelfType);
        e.getBlock().getWorld()
                .dropItemNaturally(e.getBlock().getLocation(), plugin.makeShelfItem(t));
    }
}
