/*
 * Chestplate gem giving defense only against SONIC_BOOM damage, equal to the chestplate's shungite
 * value from PassiveGemEffects.value; all other damage causes return 0.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;

public final class ShungiteGem extends PassiveGem {
    public ShungiteGem() {
        super("shungite", "obsidian", Gear.CHEST, 10, 15, 20);
    }

    @Override
    public double defense(PassiveGemEffects effects, Player player, EntityDamageEvent.DamageCause cause) {
        return cause == EntityDamageEvent.DamageCause.SONIC_BOOM ? effects.value(player.getInventory().getChestplate(), this) : 0;
    }
}
