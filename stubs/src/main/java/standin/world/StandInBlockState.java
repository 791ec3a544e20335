// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.world;

import java.util.List;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/** A snapshot of a block's data; update() writes it back to the block. */
public class StandInBlockState implements BlockState {
    protected final StandInBlock block;
    protected final BlockData data;

    StandInBlockState(StandInBlock block, BlockData data) {
        this.block = block;
        this.data = data;
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public BlockData getBlockData() {
        return data.clone();
    }

    @Override
    public Material getType() {
        return data.getMaterial();
    }

    @Override
    public World getWorld() {
        return block.getWorld();
    }

    @Override
    public int getX() {
        return block.getX();
    }

    @Override
    public int getY() {
        return block.getY();
    }

    @Override
    public int getZ() {
        return block.getZ();
    }

    @Override
    public Location getLocation() {
        return block.getLocation();
    }

    @Override
    public Chunk getChunk() {
        return block.getChunk();
    }

    @Override
    public boolean update() {
        return update(false, true);
    }

    @Override
    public boolean update(boolean force) {
        return update(force, true);
    }

    /** Writes the snapshot back; without force only while the block still has the snapshot's type. */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != data.getMaterial()) {
            return false;
        }
        block.setBlockData(data, applyPhysics);
        writeBack();
        return true;
    }

    /** Hook for block entity data. */
    protected void writeBack() {
    }

    @Override
    public void setMetadata(String metadataKey, MetadataValue newMetadataValue) {
        block.setMetadata(metadataKey, newMetadataValue);
    }

    @Override
    public List<MetadataValue> getMetadata(String metadataKey) {
        return block.getMetadata(metadataKey);
    }

    @Override
    public boolean hasMetadata(String metadataKey) {
        return block.hasMetadata(metadataKey);
    }

    @Override
    public void removeMetadata(String metadataKey, Plugin owningPlugin) {
        block.removeMetadata(metadataKey, owningPlugin);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + block.getWorld().getName() + " " + getX() + "," + getY() + ","
                + getZ() + " " + data.getAsString() + "}";
    }
}
