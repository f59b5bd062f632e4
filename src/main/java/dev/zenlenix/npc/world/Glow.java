/*
 * Makes entities glow in a colour by putting their ids into scoreboard teams named PREFIX plus the
 * colour name. colours remembers each entity's chosen colour. The teams are written on the main
 * scoreboard and on every online player's own scoreboard. set changes one entity, refresh
 * re-applies every remembered colour to the boards that exist now, and clear unregisters all such
 * teams.
 */
package dev.zenlenix.npc.world;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

final class Glow {
    private static final String PREFIX = "hypernpc_";
    private final Map<UUID, String> colours = new HashMap<>();

    static boolean knows(String colour) {
        return NamedTextColor.NAMES.value(colour) != null;
    }

    void set(Entity e, String colour) {
        UUID id = e.getUniqueId();
        // A null or empty colour removes the entry. Either way, before holds the previous colour.
        String before = colour == null || colour.isEmpty() ? colours.remove(id) : colours.put(id, colour);
        // The entity leaves its old team only when the colour really changed, so setting the same
        // colour again leaves the entry in place.
        if (before != null && !before.equals(colour)) {
            for (Scoreboard b : boards()) {
                Team t = b.getTeam(PREFIX + before);
                if (t != null) {
                    t.removeEntry(id.toString());
                }
            }
        }
        // A name that NamedTextColor does not know is still remembered in colours, but put makes
        // no team for it.
        if (colour != null && !colour.isEmpty()) {
            for (Scoreboard b : boards()) {
                put(b, id, colour);
            }
        }
    }

    void forget(Entity e) {
        set(e, null);
    }

    private static void put(Scoreboard b, UUID id, String colour) {
        NamedTextColor c = NamedTextColor.NAMES.value(colour);
        if (c == null) {
            return;
        }
        // A team is made on a board the first time its colour is used and gets its colour then; an
        // existing team keeps whatever colour it already has.
        Team t = b.getTeam(PREFIX + colour);
        if (t == null) {
            t = b.registerNewTeam(PREFIX + colour);
            t.color(c);
        }
        if (!t.hasEntry(id.toString())) {
            t.addEntry(id.toString());
        }
    }

    void refresh() {
        if (colours.isEmpty()) {
            return;
        }
        for (Scoreboard b : boards()) {
            colours.forEach((id, c) -> put(b, id, c));
        }
    }

    private static Set<Scoreboard> boards() {
        Set<Scoreboard> out = new HashSet<>();
        out.add(Bukkit.getScoreboardManager().getMainScoreboard());
        for (Player p : Bukkit.getOnlinePlayers()) {
            out.add(p.getScoreboard());
        }
        return out;
    }

    /**
     * Removes every team with the prefix on every board, including teams this instance never
     * recorded.
     */
    void clear() {
        colours.clear();
        for (Scoreboard b : boards()) {
            for (Team t : b.getTeams()) {
                if (t.getName().startsWith(PREFIX)) {
                    t.unregister();
                }
            }
        }
    }
}
