/* Stand-in of the Paper server: the data of one block, Openable and Waterlogged where the block has those states. */
package standin;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Waterlogged;

public class Data implements BlockData {
    private final Material type;
    private boolean open, wet;

    private Data(Material type) {
        this.type = type;
    }

    public static BlockData of(Material m) {
        String n = m.name();
        boolean opens = n.endsWith("DOOR") || n.endsWith("_FENCE_GATE");
        boolean wets = n.endsWith("_SLAB") || n.endsWith("_FENCE") || n.endsWith("_WALL") || n.endsWith("_TRAPDOOR");
        // Only these name endings make a block Openable or Waterlogged here; on Paper its block
        // states decide, so stairs, for one, are Waterlogged there but not here.
        return opens && wets ? new OpenWet(m) : opens ? new Open(m) : wets ? new Wet(m) : new Data(m);
    }

    @Override
    public Material getMaterial() {
        return type;
    }

    @Override
    public BlockData clone() {
        Data d = (Data) of(type);
        d.open = open;
        d.wet = wet;
        return d;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isWaterlogged() {
        return wet;
    }

    private static final class Open extends Data implements Openable {
        Open(Material m) {
            super(m);
        }
    }

    private static final class Wet extends Data implements Waterlogged {
        Wet(Material m) {
            super(m);
        }
    }

    private static final class OpenWet extends Data implements Openable, Waterlogged {
        OpenWet(Material m) {
            super(m);
        }
    }
}
