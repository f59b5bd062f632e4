/* Stand-in of the ZenleNix script engine: an entity as a script holds it. */
package dev.zenlenix.runtime;

import java.util.UUID;

public final class EntityValue {
    public final UUID id;
    public final String type;
    public final String name;

    public EntityValue(UUID id, String type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public boolean isPlayer() {
        return "player".equals(type);
    }

    @Override
    public String toString() {
        return name != null ? name : type;
    }
}
