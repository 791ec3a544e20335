// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface AbstractArrow extends Projectile {
    @Deprecated
    void setKnockbackStrength(int knockbackStrength);

    double getDamage();

    void setDamage(double damage);

    void setPierceLevel(int pierceLevel);

    boolean isCritical();

    void setCritical(boolean critical);

    boolean isInBlock();

    PickupStatus getPickupStatus();

    void setPickupStatus(PickupStatus status);

    ItemStack getItem();

    void setItem(ItemStack item);

    enum PickupStatus {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY
    }
}
