/* Stand-in of the Paper server: the static entry to the one server running, standin.Server. */
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

import standin.Server;

public final class Bukkit {
    private Bukkit() {
    }

    private static Server server() {
        return Server.current();
    }

    public static String getBukkitVersion() {
        // Returns a fixed text in this stub. Bukkit itself reports the version of the server that
        // is running.
        return "1.21.10-R0.1-SNAPSHOT";
    }

    /** Always true: profiles are completed from the players who joined this server, never from Mojang. */
    public static boolean getOnlineMode() {
        return true;
    }

    public static boolean isPrimaryThread() {
        return Thread.currentThread() == server().main;
    }

    public static PluginManager getPluginManager() {
        return server().plugins;
    }

    public static BukkitScheduler getScheduler() {
        return server().scheduler;
    }

    public static ScoreboardManager getScoreboardManager() {
        return server().scoreboards;
    }

    public static World getWorld(String name) {
        return server().worlds.get(name);
    }

    public static List<World> getWorlds() {
        return new ArrayList<>(server().worlds.values());
    }

    public static Entity getEntity(UUID id) {
        return server().entities.get(id);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(server().online.values());
    }

    public static Player getPlayer(UUID id) {
        return server().online.get(id);
    }

    public static Player getPlayerExact(String name) {
        for (Player p : server().online.values()) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** An online player, or one who joined this server before; null for a name nobody used here. */
    public static OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player p = getPlayerExact(name);
        return p != null ? p : server().known.get(name.toLowerCase(Locale.ROOT));
    }

    public static PlayerProfile createProfile(String name) {
        return new PlayerProfile(null, name);
    }

    public static PlayerProfile createProfileExact(UUID id, String name) {
        return new PlayerProfile(id, name);
    }
}
