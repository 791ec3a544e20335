// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/** A scoreboard's teams by name; an entry belongs to at most one team. */
public final class StandInScoreboard implements Scoreboard {
    private final Map<String, StandInTeam> teams = new LinkedHashMap<>();

    @Override
    public Team registerNewTeam(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Team name cannot be null");
        }
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team by that name already exists");
        }
        StandInTeam team = new StandInTeam(this, name);
        teams.put(name, team);
        return team;
    }

    @Override
    public Team getTeam(String teamName) {
        return teams.get(teamName);
    }

    @Override
    public Team getEntryTeam(String entry) {
        for (StandInTeam team : teams.values()) {
            if (team.hasEntry(entry)) {
                return team;
            }
        }
        return null;
    }

    /** Takes the entry out of every team but the given one. */
    void leaveOtherTeams(String entry, StandInTeam keep) {
        for (StandInTeam team : teams.values()) {
            if (team != keep) {
                team.removeEntry(entry);
            }
        }
    }
}
