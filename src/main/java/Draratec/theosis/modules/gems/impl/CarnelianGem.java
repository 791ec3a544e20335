/*
 * Weapon gem whose offense bonus applies while the target is burning.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;

import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

/**
 * Any positive fire tick count counts as burning, and melee and projectile hits are treated alike.
 */
public final class CarnelianGem extends PassiveGem { public CarnelianGem(){super("carnelian","sunstone",Gear.WEAPON,5,9,13);} @Override public double offense(PassiveGemEffects effects, ItemStack weapon, LivingEntity target, boolean projectile, double attackerHealthPct, double attackerMaxHealth, double distanceSquared){return target.getFireTicks()>0?effects.value(weapon,this):0;} }
