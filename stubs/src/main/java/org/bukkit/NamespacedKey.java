/* Stand-in of the Paper server: a key such as "hypernpc:npc", its namespace usually a plugin's name. */
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public record NamespacedKey(String namespace, String key) {
    public NamespacedKey {
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9._/-]+")) {
            throw new IllegalArgumentException("Invalid key " + namespace + ":" + key);
        }
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    /** "namespace:key", or a bare key in "minecraft"; null when it is not a valid key. */
    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        try {
            return colon < 0 ? new NamespacedKey("minecraft", text)
                : new NamespacedKey(text.substring(0, colon), text.substring(colon + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
