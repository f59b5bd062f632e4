/* Stand-in of the Paper server: a shape made of boxes. */
package org.bukkit.util;

import java.util.Collection;

public interface VoxelShape {
    Collection<BoundingBox> getBoundingBoxes();
}
