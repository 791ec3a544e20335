// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.block.data.type;

public interface Leaves extends org.bukkit.block.data.Waterlogged {
    boolean isPersistent();
}
