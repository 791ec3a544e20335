// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.block.structure;

public enum StructureRotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90
}
