// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.boss;

public enum BarStyle {
    SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20;
}
