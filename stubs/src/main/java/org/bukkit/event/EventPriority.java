/* Stand-in of the Paper server: the order handlers hear an event in, LOWEST first and MONITOR last. */
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
