/* Stand-in of the Paper server: an entity is about to be put in the world. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntitySpawnEvent extends EntityEvent implements Cancellable {
    public EntitySpawnEvent(Entity entity) {
        super(entity);
    }
}
