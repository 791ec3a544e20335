// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.block.data;

public interface Lightable extends org.bukkit.block.data.BlockData {
    boolean isLit();

    void setLit(boolean lit);
}
