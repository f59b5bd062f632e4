/* Stand-in of the Paper server: a player who joined at the console; not an op, but granted permissions with perm. */
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

import standin.Server;

public class Player extends LivingEntity implements OfflinePlayer, CommandSender {
    private final String name;
    private final Set<UUID> hidden = new HashSet<>(), shown = new HashSet<>();

    /** The same name always gets the same id. */
    public Player(String name) {
        super(EntityType.PLAYER, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), new PlayerInventory());
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    String label() {
        return name;
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(getUniqueId()) == this;
    }

    /** Everyone here plays survival. */
    public GameMode getGameMode() {
        return GameMode.SURVIVAL;
    }

    /** Granted with the console's perm ("*" grants all), or given to everyone or every non-op by plugin.yml. */
    @Override
    public boolean hasPermission(String permission) {
        Server s = Server.current();
        Set<String> granted = s.granted.getOrDefault(name.toLowerCase(Locale.ROOT), Set.of());
        String given = s.permissionDefaults.get(permission);
        return granted.contains(permission) || granted.contains("*") || "true".equals(given) || "not op".equals(given);
    }

    /** Printed as "[name] text", with the colour marks § shown as &. */
    @Override
    public void sendMessage(String message) {
        Server.current().out.println("[" + name + "] " + message.replace('§', '&'));
    }

    public PlayerProfile getPlayerProfile() {
        PlayerProfile p = Bukkit.createProfileExact(getUniqueId(), name);
        p.complete(true, true);
        return p;
    }

    public PlayerInventory getInventory() {
        return (PlayerInventory) getEquipment();
    }

    public Scoreboard getScoreboard() {
        return Bukkit.getScoreboardManager().getMainScoreboard();
    }

    public boolean canSee(Entity e) {
        return e.isVisibleByDefault() ? !hidden.contains(e.getUniqueId()) : shown.contains(e.getUniqueId());
    }

    public void hideEntity(Plugin plugin, Entity e) {
        shown.remove(e.getUniqueId());
        hidden.add(e.getUniqueId());
    }

    public void showEntity(Plugin plugin, Entity e) {
        hidden.remove(e.getUniqueId());
        shown.add(e.getUniqueId());
    }
}
