/*
 * Gives the calling player a sword whose rarity and purity are rolled by the plugin's drop logic,
 * with a socket count derived from the purity. A localized confirmation follows. Any overflow from
 * a full inventory is dropped at the player's feet.
 */
package Draratec.theosis.commands;

import Draratec.theosis.LanguageManager;
import Draratec.theosis.SocketsLogic;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.model.Purity;
import Draratec.theosis.model.Rarity;
import Draratec.theosis.util.ItemUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class TestItemCommand implements CommandExecutor {
  private final TheosisPlugin plugin;
  public TestItemCommand(TheosisPlugin p){plugin=p;}
  @Override public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
    if(!(sender instanceof Player p)){ sender.sendMessage(plugin.lang().formatGlobal("no_console")); return true; }
    Rarity r = plugin.drops().rollRarity();
    Purity pur = plugin.drops().rollPurity();
    // Sockets depend only on the rolled purity, never on the rarity.
    int sockets = SocketsLogic.socketsFor(pur);
    LanguageManager lm = plugin.lang();
    ItemStack item = ItemUtil.makeSword(p, lm, r, pur, sockets);
    // Stacks that addItem could not place are dropped, so the sword is never lost.
    for (ItemStack left : p.getInventory().addItem(new ItemStack[]{item}).values())
      p.getWorld().dropItemNaturally(p.getLocation(), left);
    p.sendMessage(lm.prefix(p) + lm.format(p, "gave_item"));
    return true;
  }
}
