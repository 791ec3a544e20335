/*
 * Ranged gem whose offense bonus, the iolite value of the firing weapon, applies only to long
 * projectile hits; melee hits and closer shots add 0.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;

import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

public final class IoliteGem extends PassiveGem {
    public IoliteGem() {
        super("iolite", "sapphire", Gear.RANGED, 6, 10, 14);
    }

    /**
     * Squared distance avoids a square root: 16 squared is 256, so a shot from 15 blocks (225)
     * gets nothing.
     */
    @Override
    public double offense(PassiveGemEffects effects, ItemStack weapon, LivingEntity target, boolean projectile, double attackerHealthPct, double attackerMaxHealth, double distanceSquared) {
        // projectile hits from at least 16 blocks away
        return projectile && distanceSquared >= 256 ? effects.value(weapon, this) : 0;
    }
}
