/*
 * Fishing-rod gem that may add one fish to a caught fish drop.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;
import draratec.theosis.util.TheosisRegionOwnership;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Only cod, salmon, tropical fish and pufferfish drops that pass TheosisRegionOwnership.isOwned
 * qualify. The rod is read from the main hand, or from the off hand when the main hand holds no
 * fishing rod. The stack is cloned, grown by one and written back with setItemStack, so the change
 * lands on the dropped item.
 */
public final class ChrysocollaGem extends PassiveGem { public ChrysocollaGem(){super("chrysocolla","beryl",Gear.ROD,8,16,24);} public void fish(PassiveGemEffects effects, PlayerFishEvent e){ Player p=e.getPlayer(); if(!effects.active(p)||e.getState()!=PlayerFishEvent.State.CAUGHT_FISH||!(e.getCaught() instanceof Item drop)||!TheosisRegionOwnership.isOwned(drop)) return; Material type=drop.getItemStack().getType(); if(type!=Material.COD&&type!=Material.SALMON&&type!=Material.TROPICAL_FISH&&type!=Material.PUFFERFISH) return; ItemStack rod=p.getInventory().getItemInMainHand(); if(rod.getType()!=Material.FISHING_ROD) rod=p.getInventory().getItemInOffHand(); if(!PassiveGemEffects.roll(effects.value(rod,this))) return; ItemStack stack=drop.getItemStack().clone(); stack.setAmount(stack.getAmount()+1); drop.setItemStack(stack); }}
