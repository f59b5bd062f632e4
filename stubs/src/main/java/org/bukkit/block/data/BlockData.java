/* Stand-in of the Paper server: the state of a block. */
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();

    BlockData clone();
}
