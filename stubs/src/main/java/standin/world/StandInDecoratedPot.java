// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.world;

import org.bukkit.Material;
import org.bukkit.block.DecoratedPot;
import org.bukkit.block.data.BlockData;

/** A decorated pot's state: one sherd (or brick) per side. */
public class StandInDecoratedPot extends StandInTileState implements DecoratedPot {
    StandInDecoratedPot(StandInBlock block, BlockData data, TileData origin, boolean live) {
        super(block, data, origin, live);
    }

    /** A null sherd means the plain brick side. */
    @Override
    public void setSherd(Side side, Material sherd) {
        if (side == null) {
            throw new IllegalArgumentException("Side cannot be null");
        }
        Material value = sherd == null ? Material.BRICK : sherd;
        if (value != Material.BRICK && !value.name().endsWith("_POTTERY_SHERD")) {
            throw new IllegalArgumentException("Material must be a sherd or brick: " + value);
        }
        tile.sherds.put(side, value);
    }

    @Override
    public Material getSherd(Side side) {
        if (side == null) {
            throw new IllegalArgumentException("Side cannot be null");
        }
        return tile.sherds.get(side);
    }
}
