/* Stand-in of the Paper server: an entity that only shows something. */
package org.bukkit.entity;

public class Display extends Entity {
    private Billboard billboard = Billboard.FIXED;
    private int teleportDuration;

    Display(EntityType type) {
        super(type, null);
    }

    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    public void setTeleportDuration(int ticks) {
        // Paper rejects a duration outside 0 to 59, but any int is kept here.
        teleportDuration = ticks;
    }

    @Override
    void fields(StringBuilder s) {
        super.fields(s);
        if (billboard != Billboard.FIXED) {
            s.append(" billboard=").append(billboard);
        }
        if (teleportDuration != 0) {
            s.append(" teleportDuration=").append(teleportDuration);
        }
    }

    public enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }
}
