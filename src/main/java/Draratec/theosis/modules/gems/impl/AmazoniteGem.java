/*
 * Chestplate gem that adds extra saturation after the player eats an edible item.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.FoodLevelChangeEvent;

/**
 * Saturation is snapshotted before the scheduled task runs. The task re-checks that the gem is
 * active and the event was not cancelled, then adds pct of the gain, capped at the food level. For
 * example, saturation rising from 2 to 8 at 20% adds 1.2.
 */
public final class AmazoniteGem extends PassiveGem { public AmazoniteGem(){super("amazonite","aquamarine",Gear.CHEST,10,20,30);} public void food(PassiveGemEffects effects, FoodLevelChangeEvent e){ if(!(e.getEntity() instanceof Player p)||!effects.active(p)||e.getItem()==null||!e.getItem().getType().isEdible()) return; double pct=effects.value(p.getInventory().getChestplate(),this); if(pct<=0) return; float before=p.getSaturation(); TheosisScheduler.entity(effects.plugin(),p,()->{ if(effects.active(p)&&!e.isCancelled()){ float gained=Math.max(0,p.getSaturation()-before); p.setSaturation((float)Math.min(p.getFoodLevel(),p.getSaturation()+(gained*pct/100))); }}); }}
