// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.potion;

import java.util.List;

public enum PotionType {
    WATER;

    // Water carries no effects (the only type the project names).
    public List<PotionEffect> getPotionEffects() {
        return List.of();
    }
}
