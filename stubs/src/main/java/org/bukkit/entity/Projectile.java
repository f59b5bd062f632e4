/* Stand-in of the Paper server: something shot; nothing here shoots, but damage handlers ask for the shooter. */
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile {
    ProjectileSource getShooter();
}
