// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.entity;

import org.bukkit.loot.Lootable;

public interface Mob extends LivingEntity, Lootable {
    void setTarget(LivingEntity target);

    LivingEntity getTarget();
}
