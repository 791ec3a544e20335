// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.entity;

import java.util.List;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

public interface Arrow extends AbstractArrow {
    void setBasePotionType(PotionType type);

    PotionType getBasePotionType();

    boolean addCustomEffect(PotionEffect effect, boolean overwrite);

    boolean hasCustomEffects();

    List<PotionEffect> getCustomEffects();

    void clearCustomEffects();
}
