// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import standin.world.StandInWorld;

/** A falling block: the block data it carries and whether it drops as an item when it breaks. */
public class FallingBlockImpl extends EntityImpl {
    private BlockData blockData;

    public FallingBlockImpl(EntityType type, UUID id, StandInWorld world, Location location) {
        super(type, id, world, location);
    }

    public BlockData getBlockData() {
        return blockData == null ? null : blockData.clone();
    }

    /** The block it carries (World.spawnFallingBlock sets it). */
    public void setBlockData(BlockData data) {
        this.blockData = data == null ? null : data.clone();
    }

}
