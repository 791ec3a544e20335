/*
 * Chestplate gem that gives defense only against projectile damage, equal to the diamond value
 * PassiveGemEffects.value reads from the wearer's chestplate; any other damage cause returns 0.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;

public final class DiamondGem extends PassiveGem {
    public DiamondGem() {
        super("diamond", "quartz", Gear.CHEST, 6, 10, 14);
    }

    @Override
    public double defense(PassiveGemEffects effects, Player player, EntityDamageEvent.DamageCause cause) {
        return cause == EntityDamageEvent.DamageCause.PROJECTILE ? effects.value(player.getInventory().getChestplate(), this) : 0;
    }
}
