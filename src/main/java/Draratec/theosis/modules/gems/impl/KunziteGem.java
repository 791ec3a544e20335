/*
 * Raises a player's max health through a chestplate gem: sync writes a GENERIC_MAX_HEALTH modifier
 * under the fixed key gem_kunzite, set to summedValue of the chestplate when equipped and 0
 * otherwise, with 24 passed as summedValue's third argument.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;
import draratec.theosis.util.TheosisAttributes;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;

public final class KunziteGem extends PassiveGem {
    private static final double DEFAULT_MAX_TOTAL_HEALTH = 24;
    public KunziteGem() {
        super("kunzite", "fluorite", Gear.CHEST, 2, 4, 6);
    }

    public void sync(PassiveGemEffects effects, Player player, boolean equipped) {
        effects.modify(player, TheosisAttributes.GENERIC_MAX_HEALTH, new NamespacedKey(effects.plugin(), "gem_kunzite"), equipped ? effects.summedValue(player.getInventory().getChestplate(), this, DEFAULT_MAX_TOTAL_HEALTH) : 0);
    }
}
