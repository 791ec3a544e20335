/*
 * Shows or sets the tier of the world the player is standing in, with the same argument rules as
 * the player tier command: no arguments shows it, "set <n>" with n from 1 to 4 stores it, anything
 * else prints usage.
 */
package Draratec.theosis.commands;

import Draratec.theosis.TheosisPlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class WorldTierCommand implements CommandExecutor {
    private final TheosisPlugin plugin;

    public WorldTierCommand(TheosisPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders are refused because the target world is taken from the player.
        if (!(sender instanceof Player p)) { sender.sendMessage("Only players."); return true; }
        if (args.length == 0) {
            int wt = plugin.tiers().getWorldTier(p.getWorld());
            p.sendMessage(plugin.lang().prefix(p) + plugin.lang().format(p, "tier.world_current")
                    .replace("{tier}", String.valueOf(wt)));
            return true;
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("set")) {
            try {
                int t = Integer.parseInt(args[1]);
                // Bounds are inclusive: 1 and 4 pass, while 0, 5 and non-numeric input caught
                // below all get tier.world_invalid.
                if (t < 1 || t > 4) { p.sendMessage(plugin.lang().prefix(p) + plugin.lang().format(p, "tier.world_invalid")); return true; }
                // The tier goes to the world the player is in at that moment; there is no argument
                // to name another world.
                plugin.tiers().setWorldTier(p.getWorld(), t);
                p.sendMessage(plugin.lang().prefix(p) + plugin.lang().format(p, "tier.world_set_ok")
                        .replace("{tier}", String.valueOf(t)));
            } catch (NumberFormatException e) {
                p.sendMessage(plugin.lang().prefix(p) + plugin.lang().format(p, "tier.world_invalid"));
            }
            return true;
        }
        p.sendMessage("/theosisworldtier [set <1-4>]");
        return true;
    }
}
