/*
 * Melee gem whose offense bonus, the weapon's rhodolite value, applies only to non-projectile hits
 * while the attacker is at or below 35 percent health; at 36 percent it returns 0.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;

import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

public final class RhodoliteGem extends PassiveGem {
    public RhodoliteGem() {
        super("rhodolite", "ruby", Gear.MELEE, 6, 10, 14);
    }

    @Override
    public double offense(PassiveGemEffects effects, ItemStack weapon, LivingEntity target, boolean projectile, double attackerHealthPct, double attackerMaxHealth, double distanceSquared) {
        return !projectile && attackerHealthPct <= 35 ? effects.value(weapon, this) : 0;
    }
}
