// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.block.data.type;

public interface Slab extends org.bukkit.block.data.Waterlogged {
    Type getType();

    void setType(Type type);

    enum Type {
        TOP,
        BOTTOM,
        DOUBLE
    }
}
