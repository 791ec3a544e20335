// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import org.bukkit.World;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Plays the server: java standin.Runner <plugin jar> [server dir]. One world "world", the plugin,
 * one op player "Steve"; each stdin line is a command by Steve ("/" optional), "console <command>"
 * by the console, "tick N" advances N ticks, "stop" disables the plugin and exits. One tick passes
 * after each line.
 */
public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java standin.Runner <plugin jar> [server dir]");
            System.exit(2);
        }
        StandInServer server = args.length > 1 ? new StandInServer(new File(args[1])) : new StandInServer();
        StandInServer.log("Stand-in server " + server.getVersion() + " in " + server.getDirectory());
        server.createWorld("world", World.Environment.NORMAL);
        Plugin plugin = server.loadPlugin(new File(args[0]));
        server.enablePlugin(plugin);
        server.setOp("Steve", true);
        Player steve = server.addPlayer("Steve");
        server.tick(1);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("stop")) {
                break;
            }
            if (line.startsWith("tick ")) {
                try {
                    server.tick(Integer.parseInt(line.substring(5).strip()));
                } catch (NumberFormatException e) {
                    StandInServer.log("usage: tick N");
                }
            } else if (line.startsWith("console ")) {
                run(server, server.getConsoleSender(), line.substring(8).strip());
            } else {
                run(server, steve, line.startsWith("/") ? line.substring(1) : line);
            }
            server.tick(1);
        }
        server.disablePlugins();
        StandInServer.log("Stopped");
        System.exit(0);
    }

    private static void run(StandInServer server, CommandSender sender, String command) {
        try {
            server.dispatchCommand(sender, command);
        } catch (CommandException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            server.getLogger().log(Level.SEVERE, "Command exception: /" + command, e);
        }
    }
}
