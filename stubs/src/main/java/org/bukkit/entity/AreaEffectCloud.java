// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.Particle;
import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;

public interface AreaEffectCloud extends Entity {
    void setDuration(int duration);

    void setReapplicationDelay(int delay);

    void setRadius(float radius);

    void setRadiusOnUse(float radius);

    void setRadiusPerTick(float radius);

    ProjectileSource getSource();

    void setSource(ProjectileSource source);

    boolean addCustomEffect(PotionEffect effect, boolean overwrite);

    void setColor(Color color);

    void setParticle(Particle particle);
}
