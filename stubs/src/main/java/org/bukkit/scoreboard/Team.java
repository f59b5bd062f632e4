/* Stand-in of the Paper server: a team of entries (player names or entity ids) with a colour; an entry is in one team per board. */
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import net.kyori.adventure.text.format.NamedTextColor;

public class Team {
    private final Scoreboard board;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private NamedTextColor color;

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void color(NamedTextColor color) {
        this.color = color;
    }

    public void addEntry(String entry) {
        board.teams.values().forEach(t -> t.entries.remove(entry));
        entries.add(entry);
    }

    public boolean removeEntry(String entry) {
        return entries.remove(entry);
    }

    public boolean hasEntry(String entry) {
        return entries.contains(entry);
    }

    public void unregister() {
        board.teams.remove(name, this);
    }

    /** The console's line: name, colour and entries, an entity id cut to its first 8 characters. */
    @Override
    public String toString() {
        return name + " color=" + (color == null ? "none" : NamedTextColor.NAMES.key(color)) + " entries="
            + entries.stream().map(e -> e.length() == 36 && e.charAt(8) == '-' ? e.substring(0, 8) : e).collect(Collectors.joining(","));
    }
}
