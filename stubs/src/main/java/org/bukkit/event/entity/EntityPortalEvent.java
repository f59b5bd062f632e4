/* Stand-in of the Paper server: an entity is about to go through a portal; the flat world has none. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityPortalEvent extends EntityEvent implements Cancellable {
    public EntityPortalEvent(Entity entity) {
        super(entity);
    }
}
