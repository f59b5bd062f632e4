/* Stand-in of the Paper server: a chunk's entities were loaded; here every chunk is loaded from the start. */
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public abstract class EntitiesLoadEvent extends Event {
    public abstract List<Entity> getEntities();
}
