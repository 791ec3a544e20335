/*
 * Boosts SATIATED health regeneration for players with active effects, scaling the regained amount
 * by the chestplate's moonstone value read as a percentage.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityRegainHealthEvent;

public final class MoonstoneGem extends PassiveGem {
    public MoonstoneGem() {
        super("moonstone", "quartz", Gear.CHEST, 10, 20, 30);
    }

    public void regenerate(PassiveGemEffects effects, EntityRegainHealthEvent event) {
        if (event.getEntity() instanceof Player player && effects.active(player) && event.getRegainReason() == EntityRegainHealthEvent.RegainReason.SATIATED) {
            // For example, value 20 turns a regain of 1.0 into 1.0 × 1.2 = 1.2; a value of 0
            // leaves it unchanged.
            event.setAmount(event.getAmount() * (1 + effects.value(player.getInventory().getChestplate(), this) / 100));
        }
    }
}
