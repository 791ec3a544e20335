// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit;

public enum HeightMap {
    MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR, OCEAN_FLOOR_WG, WORLD_SURFACE,
    WORLD_SURFACE_WG;
}
