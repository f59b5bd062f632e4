/* Stand-in of the Paper server: a block that opens, as doors, trapdoors and gates do. */
package org.bukkit.block.data;

public interface Openable extends BlockData {
    boolean isOpen();
}
