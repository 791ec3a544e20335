// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

/** Builds the PluginCommands declared under "commands" in a plugin's plugin.yml. */
public class PluginCommandYamlParser {
    public static List<Command> parse(Plugin plugin) {
        List<Command> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            String name = entry.getKey();
            if (name.contains(":")) {
                plugin.getLogger().log(Level.SEVERE, "Could not load command " + name + " for plugin "
                        + plugin.getName() + ": Illegal Characters");
                continue;
            }
            Map<String, Object> properties = entry.getValue();
            PluginCommand command = new PluginCommand(name, plugin);
            if (properties.get("description") != null) {
                command.setDescription(properties.get("description").toString());
            }
            if (properties.get("usage") != null) {
                command.setUsage(properties.get("usage").toString());
            }
            Object aliases = properties.get("aliases");
            if (aliases != null) {
                List<String> aliasList = new ArrayList<>();
                if (aliases instanceof List<?> list) {
                    for (Object alias : list) {
                        aliasList.add(alias.toString());
                    }
                } else {
                    aliasList.add(aliases.toString());
                }
                // This stub drops aliases containing ':' silently, whereas Bukkit logs a severe
                // message for each alias it skips.
                aliasList.removeIf(alias -> alias.contains(":"));
                command.setAliases(aliasList);
            }
            // Only the permission is read here; Bukkit also reads a permission-message key, which
            // this stub ignores.
            if (properties.get("permission") != null) {
                command.setPermission(properties.get("permission").toString());
            }
            result.add(command);
        }
        return result;
    }
}
