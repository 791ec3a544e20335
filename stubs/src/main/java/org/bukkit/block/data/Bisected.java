// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.block.data;

public interface Bisected extends org.bukkit.block.data.BlockData {
    Half getHalf();

    void setHalf(Half half);

    enum Half {
        TOP,
        BOTTOM
    }
}
