// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.block;

import java.util.Collection;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

public interface Block extends org.bukkit.metadata.Metadatable {
    BlockData getBlockData();

    Block getRelative(int modX, int modY, int modZ);

    Block getRelative(BlockFace face);

    Material getType();

    byte getLightLevel();

    byte getLightFromSky();

    byte getLightFromBlocks();

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Chunk getChunk();

    void setBlockData(BlockData data);

    void setBlockData(BlockData data, boolean applyPhysics);

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    BlockState getState();

    Biome getBiome();

    boolean isEmpty();

    boolean isLiquid();

    boolean breakNaturally();

    boolean breakNaturally(ItemStack tool);

    boolean breakNaturally(ItemStack tool, boolean triggerEffect);

    Collection<ItemStack> getDrops(ItemStack tool);

    Collection<ItemStack> getDrops(ItemStack tool, Entity entity);

    boolean isPreferredTool(ItemStack tool);

    boolean isPassable();

    BoundingBox getBoundingBox();
}
