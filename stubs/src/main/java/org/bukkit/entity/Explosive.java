// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.entity;

public interface Explosive extends Entity {
    void setYield(float yield);

    void setIsIncendiary(boolean isIncendiary);
}
