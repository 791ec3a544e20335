// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.block.data;

public interface Levelled extends org.bukkit.block.data.BlockData {
    int getLevel();

    void setLevel(int level);
}
