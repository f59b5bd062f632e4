/* Stand-in of the Paper server: a 16 by 16 column of a world; here every chunk is loaded with its entities. */
package org.bukkit;

import org.bukkit.entity.Entity;

public final class Chunk {
    private final World world;
    private final int x, z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public boolean isEntitiesLoaded() {
        return true;
    }

    public Entity[] getEntities() {
        return world.getEntities().stream()
            .filter(e -> e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z)
            .toArray(Entity[]::new);
    }
}
