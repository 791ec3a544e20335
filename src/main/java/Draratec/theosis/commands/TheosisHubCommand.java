package Draratec.theosis.commands;

import Draratec.theosis.TheosisPlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** /theosishub: opens the hub's main screen, whose clicks TheosisHubListener handles. */
public class TheosisHubCommand implements CommandExecutor {
  private final TheosisPlugin plugin;
  public TheosisHubCommand(TheosisPlugin p){plugin=p;}
  @Override public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
    if(!(sender instanceof Player p)){ sender.sendMessage(plugin.lang().formatGlobal("no_console")); return true; }
    TheosisHubListener.openMainHub(p);
    return true;
  }
}
