/* Stand-in of the Paper server: an object whose @EventHandler methods hear events. */
package org.bukkit.event;

public interface Listener {
}
