// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.world;

import org.bukkit.block.Campfire;
import org.bukkit.block.data.BlockData;

/** A campfire's state. */
public class StandInCampfire extends StandInTileState implements Campfire {
    StandInCampfire(StandInBlock block, BlockData data, TileData origin, boolean live) {
        super(block, data, origin, live);
    }
}
