// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Declares only a subset of Paper's LivingEntity methods, with no bodies, so code using other
 * methods of the real interface won't compile here.
 */
public interface LivingEntity extends Attributable, Damageable, ProjectileSource {
    Location getEyeLocation();

    Block getTargetBlockExact(int maxDistance);

    int getRemainingAir();

    void setRemainingAir(int ticks);

    int getMaximumAir();

    void setArrowsInBody(int count);

    int getNoDamageTicks();

    void setNoDamageTicks(int ticks);

    Player getKiller();

    boolean addPotionEffect(PotionEffect effect);

    @Deprecated
    boolean addPotionEffect(PotionEffect effect, boolean force);

    boolean hasPotionEffect(PotionEffectType type);

    PotionEffect getPotionEffect(PotionEffectType type);

    void removePotionEffect(PotionEffectType type);

    Collection<PotionEffect> getActivePotionEffects();

    boolean hasLineOfSight(Entity other);

    void setRemoveWhenFarAway(boolean remove);

    EntityEquipment getEquipment();

    boolean isLeashed();

    boolean isGliding();

    void setGliding(boolean gliding);

    boolean isSwimming();

    void setAI(boolean ai);

    boolean hasAI();

    void setCollidable(boolean collidable);

    @Deprecated
    EntityCategory getCategory();

    float getSidewaysMovement();

    float getForwardsMovement();
}
