// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {
    void sendMessage(String message);

    Server getServer();

    String getName();
}
