/*
 * Grows the sugar cane column the player is looking at, within 6 blocks, up to a target height.
 * The target defaults to 8 and is at least 3. Cane is placed only into air above the current top,
 * with particles and a sound for each block. The player is told the old and new heights.
 */
package Draratec.theosis.commands;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class TheosisCaneCommand implements CommandExecutor{
  @Override public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
    if(!(sender instanceof Player p)){ sender.sendMessage("Solo jugadores."); return true; }
    int targetH = 8; // altura objetivo por defecto
    // A non-numeric argument keeps 8, and a small one is raised, e.g. "2" gives 3.
    if(args.length>=1){ try{ targetH = Math.max(3, Integer.parseInt(args[0])); }catch(NumberFormatException ignored){} }
    Block look = p.getTargetBlockExact(6);
    if(look==null || look.getType()!=Material.SUGAR_CANE){ p.sendMessage(ChatColor.RED+"Mira una caña de azúcar a ≤6 bloques."); return true; }

    // encuentra base
    Block base = look; while(base.getRelative(0,-1,0).getType()==Material.SUGAR_CANE){ base = base.getRelative(0,-1,0); }
    // h is the column height, counting the block at base.
    int h=1; Block top=base; while(top.getRelative(0,1,0).getType()==Material.SUGAR_CANE){ top = top.getRelative(0,1,0); h++; }

    int plant = 0;
    // Offset h is the first block above the top. For example, h=3 with target 8 fills offsets 3 to
    // 7, placing 5 blocks. The loop stops at the first non-air block, and a column already at or
    // above the target gets nothing.
    for(int y=h; y<targetH; y++){
      Block next = base.getRelative(0,y,0);
      if(next.getType()!= Material.AIR) break;
      // The false flag places the cane without applying block physics.
      next.setType(Material.SUGAR_CANE, false);
      plant++;
      World w = next.getWorld(); w.spawnParticle(Particle.HAPPY_VILLAGER, next.getLocation().add(.5,.5,.5), 6, .2,.2,.2,0);
      w.playSound(next.getLocation(), Sound.BLOCK_BAMBOO_SAPLING_BREAK, .6f, 1.3f);
    }
    p.sendMessage(ChatColor.GREEN+"Caña: "+h+" → "+(h+plant)+" (objetivo "+targetH+")");
    return true;
  }
}
