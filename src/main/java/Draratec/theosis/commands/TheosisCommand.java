package Draratec.theosis.commands;

import Draratec.theosis.LanguageManager;
import Draratec.theosis.TheosisPlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TheosisCommand implements CommandExecutor {
  private final TheosisPlugin plugin;
  public TheosisCommand(TheosisPlugin p){plugin=p;}
  @Override
  public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
    if(!(sender instanceof Player p)){ sender.sendMessage(plugin.lang().formatGlobal("no_console")); return true; }
    LanguageManager lm = plugin.lang();
    // The detected language and the version from the plugin description are substituted into the
    // localized base_info line.
    p.sendMessage(lm.prefix(p) + lm.format(p, "base_info")
        .replace("{lang}", plugin.lang().detect(p))
        .replace("{version}", plugin.getDescription().getVersion()));
    return true;
  }
}
