// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.world;

import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A block state with a block entity. A snapshot holds a copy of the entity data (written back by
 * update()); the live state an inventory is held by reads and writes the world's own data.
 */
public class StandInTileState extends StandInBlockState implements TileState {
    /** The world's block entity this state was taken from. */
    protected final TileData origin;
    /** This state's data: a copy for snapshots, origin itself for the live state. */
    protected final TileData tile;

    StandInTileState(StandInBlock block, BlockData data, TileData origin, boolean live) {
        super(block, data);
        this.origin = origin;
        this.tile = live ? origin : origin.copy();
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return tile.pdc;
    }

    @Override
    protected void writeBack() {
        TileData current = block.world().tileAt(block.pos());
        if (current != null && current != tile && current.kind == tile.kind) {
            current.copyFrom(tile);
        }
    }
}
