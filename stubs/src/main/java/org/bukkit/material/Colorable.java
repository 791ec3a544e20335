// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.material;

import org.bukkit.DyeColor;

public interface Colorable {
    DyeColor getColor();
}
