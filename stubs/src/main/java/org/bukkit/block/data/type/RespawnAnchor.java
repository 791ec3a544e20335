// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.block.data.type;

public interface RespawnAnchor extends org.bukkit.block.data.BlockData {
    void setCharges(int charges);

    int getMaximumCharges();
}
