// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;

/**
 * Known commands by lower-case label: each under "<plugin>:<name>", and under its name and aliases
 * unless another command took them first.
 */
final class StandInCommandMap {
    private static final String NO_PERMISSION = "I'm sorry, but you do not have permission to perform this command. "
            + "Please contact the server administrators if you believe that this is in error.";

    private final Map<String, Command> known = new LinkedHashMap<>();

    void registerAll(String fallbackPrefix, List<Command> commands) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ENGLISH);
        for (Command command : commands) {
            String name = command.getName().toLowerCase(Locale.ENGLISH);
            known.put(prefix + ":" + name, command);
            known.putIfAbsent(name, command);
            for (String alias : command.getAliases()) {
                known.putIfAbsent(alias.toLowerCase(Locale.ENGLISH), command);
                known.putIfAbsent(prefix + ":" + alias.toLowerCase(Locale.ENGLISH), command);
            }
        }
    }

    Command getCommand(String label) {
        return known.get(label.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Runs the line's command: false when the label is unknown. A sender without the command's
     * permission gets its plugin.yml permission-message, or the plain refusal.
     */
    boolean dispatch(CommandSender sender, String line, StandInPluginManager plugins) {
        String[] parts = line.split(" ");
        if (parts.length == 0 || parts[0].isEmpty()) {
            return false;
        }
        String label = parts[0];
        Command command = getCommand(label);
        if (command == null) {
            return false;
        }
        if (!command.testPermissionSilent(sender)) {
            Object message = command instanceof PluginCommand pluginCommand
                    ? plugins.commandProperty(pluginCommand.getPlugin(), command.getName(), "permission-message") : null;
            if (message == null) {
                sender.sendMessage(NO_PERMISSION);
            } else if (!message.toString().isEmpty()) {
                for (String text : message.toString().replace("<permission>", command.getPermission()).split("\n")) {
                    sender.sendMessage(text);
                }
            }
            return true;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            command.execute(sender, label, args);
        } catch (CommandException e) {
            throw e;
        } catch (Throwable t) {
            throw new CommandException("Unhandled exception executing '" + line + "' in " + command, t);
        }
        return true;
    }

    /**
     * Without a space: the labels the sender may use that start with the line ("/" before each for a
     * player). With one: the command's own completion of the arguments, or null for an unknown or
     * forbidden command.
     */
    List<String> tabComplete(CommandSender sender, String line) {
        int space = line.indexOf(' ');
        if (space < 0) {
            String prefix = sender instanceof Player ? "/" : "";
            String typed = line.toLowerCase(Locale.ENGLISH);
            List<String> labels = new ArrayList<>();
            for (Map.Entry<String, Command> entry : known.entrySet()) {
                if (entry.getKey().startsWith(typed) && entry.getValue().testPermissionSilent(sender)) {
                    labels.add(prefix + entry.getKey());
                }
            }
            labels.sort(String.CASE_INSENSITIVE_ORDER);
            return labels;
        }
        String label = line.substring(0, space);
        Command command = getCommand(label);
        if (command == null || !command.testPermissionSilent(sender)) {
            return null;
        }
        String[] args = line.substring(space + 1).split(" ", -1);
        try {
            return command.tabComplete(sender, label, args);
        } catch (CommandException e) {
            throw e;
        } catch (Throwable t) {
            throw new CommandException("Unhandled exception tab-completing '" + line + "' in " + command, t);
        }
    }
}
