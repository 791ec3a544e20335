// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.world;

import org.bukkit.block.Barrel;
import org.bukkit.block.data.BlockData;

/** A barrel's state. */
public class StandInBarrel extends StandInLootableContainer implements Barrel {
    StandInBarrel(StandInBlock block, BlockData data, TileData origin, boolean live) {
        super(block, data, origin, live);
    }
}
