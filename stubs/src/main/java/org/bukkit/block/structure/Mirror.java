// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.block.structure;

public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK
}
