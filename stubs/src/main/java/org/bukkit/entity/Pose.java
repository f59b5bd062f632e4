/* Stand-in of the Paper server: how an entity holds its body. */
package org.bukkit.entity;

public enum Pose {
    STANDING, SNEAKING, SLEEPING, SWIMMING, FALL_FLYING
}
