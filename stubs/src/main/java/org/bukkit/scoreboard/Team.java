// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.ChatColor;

public interface Team {
    String getName();

    void color(NamedTextColor color);

    @Deprecated
    ChatColor getColor();

    @Deprecated
    void setColor(ChatColor color);

    void setCanSeeFriendlyInvisibles(boolean enabled);

    void addEntry(String entry);

    boolean removeEntry(String entry);

    boolean hasEntry(String entry);

    void setOption(Option option, OptionStatus status);

    enum Option {
        NAME_TAG_VISIBILITY,
        DEATH_MESSAGE_VISIBILITY,
        COLLISION_RULE
    }

    enum OptionStatus {
        ALWAYS,
        NEVER,
        FOR_OTHER_TEAMS,
        FOR_OWN_TEAM
    }
}
