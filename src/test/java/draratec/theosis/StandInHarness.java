package draratec.theosis;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import standin.StandInServer;

/** Starts the stand-in server with one world, loads the plugin from its plugin.yml and enables it. */
final class StandInHarness {
    final StandInServer server;
    final World world;
    final Plugin plugin;

    StandInHarness(Path dir) {
        this(dir, s -> { });
    }

    /** As above; beforeStart runs once the world exists and before the plugin is enabled (e.g. players already online). */
    StandInHarness(Path dir, java.util.function.Consumer<StandInServer> beforeStart) {
        server = new StandInServer(dir.toFile());
        world = server.createWorld("world", World.Environment.NORMAL);
        plugin = server.loadPlugin(new File(System.getProperty("theosis.classes", "target/classes")));
        beforeStart.accept(server);
        server.enablePlugin(plugin);
    }

    Player join(String name, boolean op) {
        server.setOp(name, op);
        return server.addPlayer(name);
    }

    /** Runs the command line as the sender, then lets one tick pass; returns what was logged meanwhile. */
    List<String> run(org.bukkit.command.CommandSender sender, String line) {
        int from = server.output().size();
        server.dispatchCommand(sender, line);
        server.tick(1);
        return List.copyOf(server.output().subList(from, server.output().size()));
    }
}
