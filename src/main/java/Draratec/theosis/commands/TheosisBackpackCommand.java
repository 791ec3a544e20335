package Draratec.theosis.commands;

import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.backpack.BackpackUtils;
import Draratec.theosis.model.Rarity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** /theosisbackpack [rarity]: gives the sender a backpack of that rarity (COMMON without one). */
public class TheosisBackpackCommand implements CommandExecutor, TabCompleter {
  private static final String USAGE = "/theosisbackpack [common|uncommon|rare|epic|mythic]";
  private final TheosisPlugin plugin;
  public TheosisBackpackCommand(TheosisPlugin p){plugin=p;}
  @Override public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
    if(!(sender instanceof Player p)){ sender.sendMessage(plugin.lang().formatGlobal("no_console")); return true; }
    Rarity r = Rarity.COMMON;
    if(args.length >= 1){
      try { r = Rarity.valueOf(args[0].toUpperCase(Locale.ROOT)); }
      catch (IllegalArgumentException ex){ p.sendMessage(USAGE); return true; }
    }
    for (ItemStack left : p.getInventory().addItem(BackpackUtils.get().makeBackpack(r)).values())
      p.getWorld().dropItemNaturally(p.getLocation(), left);
    return true;
  }
  @Override public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args){
    List<String> out = new ArrayList<>();
    if(args.length != 1) return out;
    for(Rarity r : Rarity.values()){
      String n = r.name().toLowerCase(Locale.ROOT);
      if(n.startsWith(args[0].toLowerCase(Locale.ROOT))) out.add(n);
    }
    return out;
  }
}
