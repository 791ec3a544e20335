// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.world;

import org.bukkit.block.Chest;
import org.bukkit.block.data.BlockData;

/** A chest's (or trapped chest's) state. */
public class StandInChest extends StandInLootableContainer implements Chest {
    StandInChest(StandInBlock block, BlockData data, TileData origin, boolean live) {
        super(block, data, origin, live);
    }
}
