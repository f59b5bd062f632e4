/* Stand-in of the Paper server: a player's profile, completed from the players who joined this server. */
package com.destroystokyo.paper.profile;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

import standin.Server;

public class PlayerProfile {
    private final Set<ProfileProperty> properties = new LinkedHashSet<>();
    private UUID id;
    private String name;

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public Set<ProfileProperty> getProperties() {
        return properties;
    }

    /**
     * Fills in the id and, with {@code textures}, the signed textures of a player who joined this server; false for
     * a name nobody used here. A player's textures name a skin made up from the player's name.
     */
    public boolean complete(boolean textures, boolean onlineMode) {
        OfflinePlayer p = name == null ? null : Server.current().known.get(name.toLowerCase(Locale.ROOT));
        if (p == null) {
            return false;
        }
        id = p.getUniqueId();
        name = p.getName();
        if (textures) {
            properties.removeIf(x -> x.getName().equals("textures"));
            String json = "{\"profileId\":\"" + id.toString().replace("-", "") + "\",\"profileName\":\"" + name
                + "\",\"textures\":{\"SKIN\":{\"url\":\"standin:skin/" + name.toLowerCase(Locale.ROOT) + "\"}}}";
            properties.add(new ProfileProperty("textures", base64(json), base64("stand-in signature of " + name)));
        }
        return true;
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
