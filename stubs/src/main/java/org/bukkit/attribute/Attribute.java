/* Stand-in of the Paper server: the attributes of living entities the plugin uses. */
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH, SCALE, KNOCKBACK_RESISTANCE
}
