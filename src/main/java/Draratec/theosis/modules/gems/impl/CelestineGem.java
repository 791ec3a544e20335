/*
 * Armor gem whose defense value applies only to wither damage.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * The value comes from effects.armor rather than from a single item.
 */
public final class CelestineGem extends PassiveGem { public CelestineGem(){super("celestine","cryonite",Gear.ARMOR,10,20,30);} @Override public double defense(PassiveGemEffects effects, Player p, EntityDamageEvent.DamageCause cause){return cause==EntityDamageEvent.DamageCause.WITHER?effects.armor(p,this):0;} }
