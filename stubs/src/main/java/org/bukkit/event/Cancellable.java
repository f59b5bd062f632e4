/* Stand-in of the Paper server: an event a listener can stop. */
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
