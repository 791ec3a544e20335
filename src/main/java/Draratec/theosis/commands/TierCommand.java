/*
 * Lets a player see their own tier and their world's tier, or set their own tier to a value from 1
 * to 4. Arguments are matched by count: none shows both tiers, exactly "set <n>" sets the player
 * tier, and anything else prints the usage line.
 */
package Draratec.theosis.commands;

import Draratec.theosis.TheosisPlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TierCommand implements CommandExecutor {
    private final TheosisPlugin plugin;

    public TierCommand(TheosisPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders are refused because both tiers are read from the player and the world
        // it stands in.
        if (!(sender instanceof Player p)) { sender.sendMessage("Only players."); return true; }
        if (args.length == 0) {
            int t = plugin.tiers().getPlayerTier(p);
            p.sendMessage(plugin.lang().prefix(p) + plugin.lang().format(p, "tier.current")
                    .replace("{tier}", String.valueOf(t)));
            int wt = plugin.tiers().getWorldTier(p.getWorld());
            p.sendMessage(plugin.lang().prefix(p) + plugin.lang().format(p, "tier.world_current")
                    .replace("{tier}", String.valueOf(wt)));
            return true;
        }
        // "set" matches case-insensitively; "set 2 extra" has three arguments and falls through to
        // the usage line.
        if (args.length == 2 && args[0].equalsIgnoreCase("set")) {
            try {
                // "set abc" throws NumberFormatException and "set 5" fails the inclusive 1 to 4
                // check; both end with the same tier.invalid message and no change.
                int t = Integer.parseInt(args[1]);
                if (t < 1 || t > 4) { p.sendMessage(plugin.lang().prefix(p) + plugin.lang().format(p, "tier.invalid")); return true; }
                plugin.tiers().setPlayerTier(p, t, true);
                p.sendMessage(plugin.lang().prefix(p) + plugin.lang().format(p, "tier.set_ok")
                        .replace("{tier}", String.valueOf(t)));
            } catch (NumberFormatException e) {
                p.sendMessage(plugin.lang().prefix(p) + plugin.lang().format(p, "tier.invalid"));
            }
            return true;
        }
        p.sendMessage("/theosistier [set <1-4>]");
        return true;
    }
}
