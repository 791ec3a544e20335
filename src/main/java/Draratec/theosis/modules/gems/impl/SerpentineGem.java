/*
 * Armor gem that reduces only poison damage, with its defense taken from effects.armor(player,
 * this) rather than one slot; every other damage cause returns 0.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;

public final class SerpentineGem extends PassiveGem {
    public SerpentineGem() {
        super("serpentine", "peridot", Gear.ARMOR, 15, 25, 35);
    }

    @Override
    public double defense(PassiveGemEffects effects, Player player, EntityDamageEvent.DamageCause cause) {
        return cause == EntityDamageEvent.DamageCause.POISON ? effects.armor(player, this) : 0;
    }
}
