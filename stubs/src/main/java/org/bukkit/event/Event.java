/* Stand-in of the Paper server: something that happened, handed to the listeners by PluginManager.callEvent. */
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    /** Whether a listener stopped it; only events that are Cancellable are asked. */
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
