/*
 * Gem for any damageable item that repairs extra durability after a Mending repair.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerItemMendEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;

/**
 * The task acts only if the item now in the mended slot equals the snapshot with exactly the
 * event's repair applied, so a swapped or otherwise changed item is left alone. The extra repair
 * is the repair amount, capped by the old damage, times pct. For example, old damage 50, repair 10
 * and 20% give 2 more points, ending at damage 38.
 */
public final class AmetrineGem extends PassiveGem { public AmetrineGem(){super("ametrine","amethyst",Gear.DURABLE,10,20,30);} public void mend(PassiveGemEffects effects, PlayerItemMendEvent e){ Player p=e.getPlayer(); if(!effects.active(p)) return; double pct=effects.value(e.getItem(),this); if(pct<=0||!(e.getItem().getItemMeta() instanceof Damageable initial)) return; ItemStack before=e.getItem().clone(); int oldDamage=initial.getDamage(); EquipmentSlot slot=e.getSlot(); TheosisScheduler.entity(effects.plugin(),p,()->{ if(!effects.active(p)||e.isCancelled()) return; ItemStack current=p.getInventory().getItem(slot); ItemStack expected=before.clone(); Damageable expectedMeta=(Damageable)expected.getItemMeta(); expectedMeta.setDamage(Math.max(0,oldDamage-e.getRepairAmount())); expected.setItemMeta(expectedMeta); if(current==null||current.getAmount()!=expected.getAmount()||!current.isSimilar(expected)) return; Damageable meta=(Damageable)current.getItemMeta(); int extra=PassiveGemEffects.rounded(Math.min(oldDamage,e.getRepairAmount())*pct/100); meta.setDamage(Math.max(0,meta.getDamage()-extra)); current.setItemMeta(meta); });} }
