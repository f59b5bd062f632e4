/* Stand-in of the ZenleNix script engine: an item named by its material. */
package dev.zenlenix.runtime;

import dev.zenlenix.lang.Values;

import org.bukkit.Material;

public record ItemValue(Material material) {
    /** The item a value names, such as "diamond sword", or null when it names none. */
    public static ItemValue of(Object v) {
        Material m = Material.matchMaterial(Values.text(v).trim().replace(' ', '_'));
        return m == null ? null : new ItemValue(m);
    }
}
