/*
 * Reads the rarity, purity and socket count stored in the persistent data of the item in the
 * caller's main hand and prints them with per-player localized labels. Stored strings are mapped
 * back to Rarity and Purity constants. Missing or unrecognised values show "-", and a missing
 * socket count shows 0.
 */
package Draratec.theosis.commands;

import Draratec.theosis.DataKeys;
import Draratec.theosis.LanguageManager;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.model.Purity;
import Draratec.theosis.model.Rarity;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class InspectCommand implements CommandExecutor {
  private final TheosisPlugin plugin;
  public InspectCommand(TheosisPlugin p){plugin=p;}
  @Override public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
    if(!(sender instanceof Player p)){ sender.sendMessage(plugin.lang().formatGlobal("no_console")); return true; }
    ItemStack it = p.getInventory().getItemInMainHand();
    // Only items without meta stop here. An item that has meta but no Theosis keys still passes
    // and prints "-", "-" and 0.
    if(it==null || !it.hasItemMeta()){ p.sendMessage(plugin.lang().prefix(p) + plugin.lang().format(p, "inspect.no_item")); return true; }
    PersistentDataContainer pdc = it.getItemMeta().getPersistentDataContainer();
    String r = pdc.get(DataKeys.RARITY, PersistentDataType.STRING);
    String pu = pdc.get(DataKeys.PURITY, PersistentDataType.STRING);
    Integer s = pdc.get(DataKeys.SOCKETS, PersistentDataType.INTEGER);
    Rarity rar = null; Purity pur = null;
    // valueOf throws on a name that is not a current constant. The exception is swallowed and the
    // value stays null, so the display falls back to "-".
    try { if (r!=null) rar = Rarity.valueOf(r); } catch(Exception ignored){}
    try { if (pu!=null) pur = Purity.valueOf(pu); } catch(Exception ignored){}
    // A missing INTEGER key gives null, and unboxing it directly would throw, so 0 is used
    // instead.
    int sock = s==null?0:s;

    LanguageManager lm = plugin.lang();
    // The label key is built from the constant name, e.g. a constant EPIC looks up
    // "rarity_names.EPIC".
    String rarName = rar==null? "-" : lm.format(p, "rarity_names." + rar.name());
    String purName = pur==null? "-" : lm.format(p, "purity_names." + pur.name());

    p.sendMessage(lm.prefix(p) + lm.format(p, "inspect.header"));
    // Placeholders are replaced in the already-formatted line, so the language text must contain
    // {rarity}, {purity} and {sockets} literally.
    p.sendMessage(" " + lm.format(p, "inspect.rarity").replace("{rarity}", rarName));
    p.sendMessage(" " + lm.format(p, "inspect.purity").replace("{purity}", purName));
    p.sendMessage(" " + lm.format(p, "inspect.sockets").replace("{sockets}", String.valueOf(sock)));
    return true;
  }
}
