// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.block.data;

import java.util.Set;
import org.bukkit.block.BlockFace;

public interface MultipleFacing extends org.bukkit.block.data.BlockData {
    void setFace(BlockFace face, boolean has);
}
