// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.ChatColor;
import org.bukkit.scoreboard.Team;

/** A team's entries, color, options and friendly-invisibles flag. */
public final class StandInTeam implements Team {
    private final StandInScoreboard scoreboard;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    private NamedTextColor color;
    private boolean seeFriendlyInvisibles = true;

    StandInTeam(StandInScoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void color(NamedTextColor color) {
        this.color = color;
    }

    public NamedTextColor color() {
        return color;
    }

    /** The legacy color of the team's color; RESET when it has none. */
    @Override
    @Deprecated
    public ChatColor getColor() {
        return color == null ? ChatColor.RESET : ChatColor.valueOf(NamedTextColor.NAMES.key(color).toUpperCase(Locale.ROOT));
    }

    @Override
    @Deprecated
    public void setColor(ChatColor color) {
        if (color == null) {
            throw new IllegalArgumentException("Color cannot be null");
        }
        if (color == ChatColor.RESET) {
            this.color = null;
        } else if (!color.isColor()) {
            throw new IllegalArgumentException("Color must be a color, not a format");
        } else {
            this.color = NamedTextColor.NAMES.value(color.name().toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public void setCanSeeFriendlyInvisibles(boolean enabled) {
        seeFriendlyInvisibles = enabled;
    }

    /** Adds the entry, taking it out of any other team of the scoreboard. */
    @Override
    public void addEntry(String entry) {
        if (entry == null) {
            throw new IllegalArgumentException("Entry cannot be null");
        }
        scoreboard.leaveOtherTeams(entry, this);
        entries.add(entry);
    }

    @Override
    public boolean removeEntry(String entry) {
        return entries.remove(entry);
    }

    @Override
    public boolean hasEntry(String entry) {
        return entries.contains(entry);
    }

    @Override
    public void setOption(Option option, OptionStatus status) {
        options.put(option, status);
    }

}
