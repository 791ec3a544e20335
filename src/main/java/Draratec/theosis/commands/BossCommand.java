/*
 * Player-only command that either asks the boss service to force a boss spawn near the caller or
 * removes tagged boss entities, then reports the result in chat. Console senders get a plain
 * refusal and nothing else runs.
 */
package Draratec.theosis.commands;

import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.boss.BossService;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public class BossCommand implements CommandExecutor {
  private final TheosisPlugin plugin; private final BossService svc;
  public BossCommand(TheosisPlugin p, BossService s){ plugin=p; svc=s; }
  @Override public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
    if(!(sender instanceof Player p)){ sender.sendMessage("Only players."); return true; }
    if(args.length==0){ p.sendMessage("/theosisboss spawn | /theosisboss clear"); return true; }
    // The subcommand is matched case-insensitively and any arguments after the first are ignored.
    switch (args[0].toLowerCase()){
      case "spawn" -> { boolean ok = svc.forceSpawnNear(p); p.sendMessage(ok? "¡Forced boss close!" : "I couldn't find a valid place/mob."); }
      // Only the caller's current world is scanned, so bosses tagged "theosis_boss" in other
      // worlds remain. The count is the number removed, e.g. two tagged entities give "Bosses
      // eliminated: 2".
      case "clear" -> { int c=0; for (LivingEntity le : p.getWorld().getLivingEntities()) if (le.getScoreboardTags().contains("theosis_boss")) { le.remove(); c++; } p.sendMessage("Bosses eliminated: "+c); }
      default -> p.sendMessage("/theosisboss spawn | /theosisboss clear");
    }
    return true;
  }
}
