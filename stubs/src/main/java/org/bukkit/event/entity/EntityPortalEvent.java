/* Stand-in of the Paper server: an entity is about to go through a portal; the flat world has none. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public abstract class EntityPortalEvent extends Event implements Cancellable {
    public abstract Entity getEntity();
}
