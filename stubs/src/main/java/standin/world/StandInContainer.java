// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.world;

import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;

/** A container block's state; its inventory is the block's live inventory. */
public class StandInContainer extends StandInTileState implements Container {
    StandInContainer(StandInBlock block, BlockData data, TileData origin, boolean live) {
        super(block, data, origin, live);
    }

    @Override
    public Inventory getInventory() {
        return block.world().inventoryOf(block.pos(), origin);
    }

    /** The stand-in keeps one inventory per block, so items put here are in the block at once. */
    @Override
    public Inventory getSnapshotInventory() {
        return getInventory();
    }
}
