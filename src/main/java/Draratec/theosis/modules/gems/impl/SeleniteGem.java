/*
 * Cuts hunger exhaustion from mining blocks for players with active effects, treating the
 * main-hand tool's selenite value as a percentage reduction.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityExhaustionEvent;

public final class SeleniteGem extends PassiveGem {
    public SeleniteGem() {
        super("selenite", "quartz", Gear.TOOL, 15, 30, 45);
    }

    public void exhaust(PassiveGemEffects effects, EntityExhaustionEvent event) {
        if (event.getEntity() instanceof Player player && effects.active(player) && event.getExhaustionReason() == EntityExhaustionEvent.ExhaustionReason.BLOCK_MINED) {
            // Capping the value at 100 keeps the multiplier from going negative; e.g. value 30
            // turns 0.005 exhaustion into 0.005 × 0.7 = 0.0035.
            event.setExhaustion((float) (event.getExhaustion() * (1 - Math.min(100, effects.value(player.getInventory().getItemInMainHand(), this)) / 100)));
        }
    }
}
