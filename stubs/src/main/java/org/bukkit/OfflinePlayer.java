// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator, AnimalTamer {
    boolean isOnline();

    String getName();

    UUID getUniqueId();

    void setStatistic(Statistic statistic, int newValue);
}
