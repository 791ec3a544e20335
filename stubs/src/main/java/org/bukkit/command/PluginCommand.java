// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

/** A command declared in a plugin's plugin.yml; runs its executor, by default the plugin itself. */
public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    protected PluginCommand(String name, Plugin owner) {
        super(name);
        this.executor = owner;
        this.owningPlugin = owner;
        this.usageMessage = "";
    }

    /** Runs the executor; when it returns false, the usage (if any) is sent with <command> replaced. */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin "
                    + owningPlugin.getDescription().getFullName() + " - plugin is disabled.");
        }
        if (!testPermission(sender)) {
            return true;
        }
        boolean success;
        try {
            success = executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable t) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel + "' in plugin "
                    + owningPlugin.getDescription().getFullName(), t);
        }
        if (!success && !usageMessage.isEmpty()) {
            for (String line : usageMessage.replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor == null ? owningPlugin : executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    /** Asks the tab completer, then the executor if it completes; else the default player names. */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (sender == null || alias == null || args == null) {
            throw new IllegalArgumentException("Sender, alias and arguments cannot be null");
        }
        List<String> completions = null;
        try {
            if (completer != null) {
                completions = completer.onTabComplete(sender, this, alias, args);
            }
            if (completions == null && executor instanceof TabCompleter tabCompleter) {
                completions = tabCompleter.onTabComplete(sender, this, alias, args);
            }
        } catch (Throwable t) {
            throw new CommandException("Unhandled exception during tab completion for command '/" + alias + " "
                    + String.join(" ", args) + "' in plugin " + owningPlugin.getDescription().getFullName(), t);
        }
        return completions == null ? super.tabComplete(sender, alias, args) : completions;
    }

    @Override
    public String toString() {
        return super.toString() + ", " + owningPlugin.getDescription().getFullName();
    }
}
