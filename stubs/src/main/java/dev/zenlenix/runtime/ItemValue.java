/* Stand-in of the ZenleNix script engine: an item named by its material. */
package dev.zenlenix.runtime;

import dev.zenlenix.lang.Values;

import java.util.Locale;

import org.bukkit.Material;

public record ItemValue(Material material) {
    /** The item a value names, such as "diamond sword", or null when it names none. */
    public static ItemValue of(Object v) {
        try {
            return new ItemValue(Material.valueOf(Values.text(v).trim().toUpperCase(Locale.ROOT).replace(' ', '_')));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
