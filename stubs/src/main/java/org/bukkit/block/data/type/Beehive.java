// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.block.data.type;

public interface Beehive extends org.bukkit.block.data.Directional {
    int getHoneyLevel();

    int getMaximumHoneyLevel();
}
