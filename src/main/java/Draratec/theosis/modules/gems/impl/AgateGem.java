/*
 * Boots gem that grants knockback resistance through a named attribute modifier.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;
import draratec.theosis.util.TheosisAttributes;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;

/**
 * The tier value is treated as a percentage capped at 1.0, so 20 becomes 0.2. Unequipping writes
 * 0.
 */
public final class AgateGem extends PassiveGem { public AgateGem(){super("agate","hematite",Gear.BOOTS,10,20,30);} public void sync(PassiveGemEffects effects, Player p, boolean equipped){effects.modify(p, TheosisAttributes.GENERIC_KNOCKBACK_RESISTANCE, new NamespacedKey(effects.plugin(),"gem_agate"), equipped ? Math.min(1.0, effects.value(p.getInventory().getBoots(),this)/100.0) : 0.0);} }
