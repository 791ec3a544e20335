// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.util;

public class BlockVector extends org.bukkit.util.Vector {
    public BlockVector(int x, int y, int z) {
        super(x, y, z);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BlockVector other)) {
            return false;
        }
        return other.getBlockX() == getBlockX() && other.getBlockY() == getBlockY() && other.getBlockZ() == getBlockZ();
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(getBlockX(), getBlockY(), getBlockZ());
    }

    @Override
    public BlockVector clone() {
        return (BlockVector) super.clone();
    }
}
