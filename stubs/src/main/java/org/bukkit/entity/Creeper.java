// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.entity;

public interface Creeper extends Monster {
    void setMaxFuseTicks(int ticks);

    int getMaxFuseTicks();

    void setFuseTicks(int ticks);

    int getFuseTicks();

    void setExplosionRadius(int radius);

    void setIgnited(boolean ignited);

    boolean isIgnited();
}
