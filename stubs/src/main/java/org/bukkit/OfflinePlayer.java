/* Stand-in of the Paper server: a player who joined this server, online or not. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();
}
