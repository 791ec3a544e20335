/*
 * Melee gem whose offense bonus applies only to direct hits on large non-player targets.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * An attacker with 20 max health gets the bonus against a mob with 40 or more max health.
 * Projectile hits get 0.
 */
public final class AlexandriteGem extends PassiveGem { public AlexandriteGem(){super("alexandrite","fluorite",Gear.MELEE,8,12,16);} @Override public double offense(PassiveGemEffects effects, ItemStack weapon, LivingEntity target, boolean projectile, double attackerHealthPct, double attackerMaxHealth, double distanceSquared){return !projectile&&!(target instanceof Player)&&PassiveGemEffects.maxHealth(target)>=attackerMaxHealth*2?effects.value(weapon,this):0;} }
