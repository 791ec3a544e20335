// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.block.data;

public interface Waterlogged extends org.bukkit.block.data.BlockData {
    boolean isWaterlogged();

    void setWaterlogged(boolean waterlogged);
}
