/*
 * Handles a reload command: after a permission check it restarts the bosses subsystem when one
 * exists, reloads the plugin configuration and reports the elapsed time and who ran it. It offers
 * no tab completions.
 */
package Draratec.theosis.commands;

import Draratec.theosis.TheosisPlugin;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class TheosisReloadCommand implements CommandExecutor, TabCompleter {
    private final TheosisPlugin plugin;

    public TheosisReloadCommand(TheosisPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Senders without the permission get a message and nothing is restarted or reloaded.
        if (!sender.hasPermission("theosis.command.reload")) {
            sender.sendMessage("§cYou don't have permission to use this command.");
            return true;
        }

        // stop runs before start, and any Throwable from either is swallowed so the config reload
        // below still runs.
        try {
            if (plugin.bosses() != null) {
                plugin.bosses().stop();
                plugin.bosses().start();
            }
        } catch (Throwable ignored) { /* no romper el comando si falla el reinicio de bosses */ }

        // The timer starts after the bosses restart, so dt measures reloadConfig alone.
        long t0 = System.currentTimeMillis();

        plugin.reloadConfig();

        long dt = System.currentTimeMillis() - t0;

        // Any sender that is not a player, command blocks included, is reported as CONSOLE.
        String who = (sender instanceof Player p) ? p.getName() : "CONSOLE";
        sender.sendMessage(
                "§a[Theosis] Config reloaded in §f" + dt + " ms§a by §f" + who + "§a."
        );
        sender.sendMessage("§7(Note: values that are only read on startup in some systems may require a plugin /reload or restart.)");

        // Returning true on every path keeps Bukkit from echoing the command's usage text.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Comando simple, sin args.
        return Collections.emptyList();
    }
}
