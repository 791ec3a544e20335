/*
 * Durability passive that cuts item wear by a percentage taken from the gem's value, but only
 * while the effects helper reports the player as active.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;

import org.bukkit.event.player.PlayerItemDamageEvent;

public final class ZirconGem extends PassiveGem {
    public ZirconGem() { super("zircon", "hematite", Gear.DURABLE, 8, 16, 24); }
    public void wear(PassiveGemEffects effects, PlayerItemDamageEvent event) {
        if (!effects.active(event.getPlayer())) return;
        double chance = effects.value(event.getItem(), this);
        // The value is a percent capped at 100; for example, damage 10 at value 30 becomes 10
        // minus rounded(3.0). Math.max keeps the damage from going below 0.
        if (chance > 0) event.setDamage(Math.max(0, event.getDamage() - PassiveGemEffects.rounded(event.getDamage() * Math.min(100, chance) / 100D)));
    }
}
