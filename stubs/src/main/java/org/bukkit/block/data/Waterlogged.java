/* Stand-in of the Paper server: a block that can hold water, as slabs, fences, walls and trapdoors do. */
package org.bukkit.block.data;

public interface Waterlogged extends BlockData {
    boolean isWaterlogged();
}
