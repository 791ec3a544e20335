/*
 * Hoe gem that may add one extra produce item when mature crops are harvested.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;

import org.bukkit.Material;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.inventory.ItemStack;

/**
 * addProduce grows a stack only when its type equals the produce, and it reports whether it did,
 * so the caller can tell whether this stack took the bonus.
 */
public final class AventurineGem extends PassiveGem { public AventurineGem(){super("aventurine","emerald",Gear.HOE,10,20,30);} public boolean shouldHarvest(PassiveGemEffects effects, ItemStack tool, BlockDropItemEvent e){return PassiveGemEffects.mature(e)&&PassiveGemEffects.roll(effects.value(tool,this));} public boolean addProduce(ItemStack stack, Material produce){ if(stack.getType()!=produce) return false; stack.setAmount(stack.getAmount()+1); return true; } }
