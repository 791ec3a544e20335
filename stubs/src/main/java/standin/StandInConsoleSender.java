// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

/** The console: what it is sent goes to StandInServer.log as "[to console] <plain text>"; it has every permission. */
public final class StandInConsoleSender implements ConsoleCommandSender {
    private final StandInServer server;

    StandInConsoleSender(StandInServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        StandInServer.log("[to console] " + StandInServer.plain(message));
    }

    @Override
    public void sendMessage(Component message) {
        StandInServer.log("[to console] " + StandInServer.plain(message));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        sendMessage(message);
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public String toString() {
        return "StandInConsoleSender";
    }
}
