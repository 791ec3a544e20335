// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

public interface Chunk extends org.bukkit.persistence.PersistentDataHolder {
    int getX();

    int getZ();

    World getWorld();

    Block getBlock(int x, int y, int z);

    Entity[] getEntities();

    BlockState[] getTileEntities();

    boolean isLoaded();

    boolean load(boolean generate);

    boolean load();

    boolean unload();
}
