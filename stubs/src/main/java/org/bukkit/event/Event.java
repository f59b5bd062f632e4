/* Stand-in of the Paper server: something that happened, handed to the listeners by PluginManager.callEvent. */
package org.bukkit.event;

public abstract class Event {
}
