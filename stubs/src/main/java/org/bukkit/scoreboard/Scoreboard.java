/* Stand-in of the Paper server: a scoreboard; only its teams are kept. */
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Scoreboard {
    final Map<String, Team> teams = new LinkedHashMap<>();

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        }
        Team t = new Team(this, name);
        teams.put(name, t);
        return t;
    }

    public Team getTeam(String name) {
        return teams.get(name);
    }

    /** A copy, so teams may be unregistered while going through it. */
    public Set<Team> getTeams() {
        return new LinkedHashSet<>(teams.values());
    }
}
