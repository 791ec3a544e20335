// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.block;

import org.bukkit.Material;

public interface DecoratedPot extends org.bukkit.block.TileState {
    void setSherd(Side side, Material sherd);

    Material getSherd(Side side);

    enum Side {
        BACK,
        LEFT,
        RIGHT,
        FRONT
    }
}
