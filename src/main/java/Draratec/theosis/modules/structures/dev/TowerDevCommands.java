/*
 * Handles the tower branch of the dev command, where args[2] chooses list or place and args[3]
 * names the tower, and supplies tab completions for both slots. list prints the registry ids.
 * place passes the player's location and a fresh Random to the structures module, then reports the
 * inclusive block bounds of the result.
 */
package draratec.theosis.modules.structures.dev;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import draratec.theosis.modules.structures.StructuresModule;
import draratec.theosis.modules.structures.TowerPlacerService;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Tower subcommand helper for `/theosis dev`.
 */
public final class TowerDevCommands {

    private final StructuresModule structures;

    public TowerDevCommands(StructuresModule structures) {
        this.structures = structures;
    }

    /**
     * Always returns true, so each usage error is reported through its own message; the § codes
     * colour the text.
     */
    public boolean handle(CommandSender sender, Player p, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("§cUse: /theosis dev tower list | place <id>");
            return true;
        }

        String action = args[2].toLowerCase(Locale.ROOT);

        if (action.equals("list")) {
            sender.sendMessage("§dTowers: §7" + String.join(", ", structures.registry().ids()));
            return true;
        }

        if (action.equals("place")) {
            if (args.length < 4) {
                sender.sendMessage("§cUse: /theosis dev tower place <id>");
                return true;
            }
            String id = args[3];
            Location loc = p.getLocation();

            // Any null result is reported to the sender as an unknown tower id.
            TowerPlacerService.PlacedStructure placed = structures.placeTowerNow(id, loc, new Random());
            if (placed == null) {
                sender.sendMessage("§cUnknown tower: " + id);
                return true;
            }
            sender.sendMessage("§aTower placed: §e" + id);
            sender.sendMessage("§7Area: §f(" + placed.minX() + "," + placed.minY() + "," + placed.minZ()
                    + ")" + " -> " + "(" + placed.maxX() + "," + placed.maxY() + "," + placed.maxZ() + ")");
            return true;
        }

        sender.sendMessage("§cUse: /theosis dev tower list | place <id>");
        return true;
    }

    /**
     * Suggestions are not filtered by what has been typed: args.length 3 means the action slot is
     * being completed, and 4 means the tower id after place.
     */
    public List<String> tab(String[] args) {
        List<String> out = new ArrayList<>();
        // args: theosis dev tower <...>
        if (args.length == 3) {
            out.add("list");
            out.add("place");
            return out;
        }
        if (args.length == 4 && args[2].equalsIgnoreCase("place")) {
            out.addAll(structures.registry().ids());
            return out;
        }
        return out;
    }
}
