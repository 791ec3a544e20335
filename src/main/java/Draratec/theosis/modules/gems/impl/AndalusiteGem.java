/*
 * Pickaxe gem that may turn raw iron or raw gold ore drops into ingots.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * shouldSmelt never fires for silk-touch breaks or non-ore blocks. smelt leaves any other drop
 * type, such as raw copper, unchanged.
 */
public final class AndalusiteGem extends PassiveGem { public AndalusiteGem(){super("andalusite","sunstone",Gear.PICKAXE,25,50,100);} public boolean shouldSmelt(PassiveGemEffects effects, ItemStack tool, Material source, boolean silk){return PassiveGemEffects.ore(source)&&!silk&&PassiveGemEffects.roll(effects.value(tool,this));} public void smelt(ItemStack stack){ if(stack.getType()==Material.RAW_IRON) stack.setType(Material.IRON_INGOT); else if(stack.getType()==Material.RAW_GOLD) stack.setType(Material.GOLD_INGOT); }}
