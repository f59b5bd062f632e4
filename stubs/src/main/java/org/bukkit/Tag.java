/* Stand-in of the Paper server: a named group of materials. */
package org.bukkit;

public interface Tag<T> {
    Tag<Material> TRAPDOORS = m -> m.name().endsWith("_TRAPDOOR");

    boolean isTagged(T item);
}
