/*
 * Randomly cancels air loss for a helmet wearer with active effects. Only events that lower
 * remaining air while some is left qualify, each rolled against the helmet's pearl value, so
 * refilling air is never blocked.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityAirChangeEvent;

public final class PearlGem extends PassiveGem {
    public PearlGem() {
        super("pearl", "aquamarine", Gear.HELMET, 15, 30, 45);
    }

    public void breathe(PassiveGemEffects effects, EntityAirChangeEvent event) {
        if (event.getEntity() instanceof Player player && effects.active(player) && event.getAmount() < player.getRemainingAir() && player.getRemainingAir() > 0 && PassiveGemEffects.roll(effects.value(player.getInventory().getHelmet(), this))) {
            event.setCancelled(true);
        }
    }
}
