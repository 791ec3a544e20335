/*
 * Melee gem adding the weapon's spinel value to non-projectile hits on targets at or above 90
 * percent of max health; e.g. a target with max 20 needs health 18 or more.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;

import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

public final class SpinelGem extends PassiveGem {
    public SpinelGem() {
        super("spinel", "ruby", Gear.MELEE, 8, 12, 16);
    }

    @Override
    public double offense(PassiveGemEffects effects, ItemStack weapon, LivingEntity target, boolean projectile, double attackerHealthPct, double attackerMaxHealth, double distanceSquared) {
        return !projectile && target.getHealth() >= PassiveGemEffects.maxHealth(target) * 0.9 ? effects.value(weapon, this) : 0;
    }
}
