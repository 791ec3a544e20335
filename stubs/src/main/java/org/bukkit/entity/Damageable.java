// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.entity;

public interface Damageable extends Entity {
    void damage(double amount);

    void damage(double amount, Entity source);

    double getHealth();

    double getAbsorptionAmount();

    void setAbsorptionAmount(double amount);

    void setHealth(double health);

    @Deprecated
    double getMaxHealth();
}
