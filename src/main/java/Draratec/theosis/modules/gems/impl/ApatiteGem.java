/*
 * Pickaxe gem that raises the experience dropped by ores broken in survival mode.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Silk-touch tools and blocks that drop no experience are skipped. The bonus is the existing drop
 * times pct, so 4 xp at 30% adds 1.2 before rounding.
 */
public final class ApatiteGem extends PassiveGem { public ApatiteGem(){super("apatite","lapis_core",Gear.PICKAXE,10,20,30);} public void mineExperience(PassiveGemEffects effects, BlockBreakEvent e){ Player p=e.getPlayer(); if(!effects.active(p)||!PassiveGemEffects.survival(p)||e.getExpToDrop()<=0||!PassiveGemEffects.ore(e.getBlock().getType())) return; ItemStack tool=p.getInventory().getItemInMainHand(); if(tool.containsEnchantment(Enchantment.SILK_TOUCH)) return; e.setExpToDrop(e.getExpToDrop()+PassiveGemEffects.rounded(e.getExpToDrop()*effects.value(tool,this)/100)); }}
