/*
 * Gives the calling player one gem of the type named by the single argument, built by GemItems for
 * that player. Any part that does not fit in the inventory is dropped at the player's feet.
 */
package Draratec.theosis.commands;

import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.gems.GemItems;
import Draratec.theosis.gems.GemType;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class GemCommand implements CommandExecutor {
  private final TheosisPlugin plugin;
  public GemCommand(TheosisPlugin p){plugin=p;}
  @Override public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
    if(!(sender instanceof Player p)){ sender.sendMessage(plugin.lang().formatGlobal("no_console")); return true; }
    // Exactly one argument is accepted, and an id that fromId does not recognise (null) shows the
    // same usage line.
    if(args.length != 1){ p.sendMessage("/theosisgem <ruby|sapphire|topaz|emerald>"); return true; }
    GemType t = GemType.fromId(args[0]);
    if(t == null){ p.sendMessage("/theosisgem <ruby|sapphire|topaz|emerald>"); return true; }
    // addItem returns the stacks that did not fit, and dropping each one means a full inventory
    // never swallows the gem.
    for (ItemStack left : p.getInventory().addItem(new ItemStack[]{GemItems.makeGem(plugin, p, t)}).values())
      p.getWorld().dropItemNaturally(p.getLocation(), left);
    return true;
  }
}
