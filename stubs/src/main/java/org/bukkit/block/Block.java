/* Stand-in of the Paper server: one block of a world, read and set through the world. */
package org.bukkit.block;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return getBlockData().getMaterial();
    }

    public BlockData getBlockData() {
        return world.getBlockData(x, y, z);
    }

    public void setType(Material type) {
        world.setBlockData(x, y, z, type.createBlockData());
    }

    /** The boxes, within the block, that stop a body: a full block, a bottom slab, fence posts 1.5 high, and so on. */
    public VoxelShape getCollisionShape() {
        BlockData d = getBlockData();
        Material m = d.getMaterial();
        String n = m.name();
        boolean open = d instanceof Openable o && o.isOpen();
        // These shapes ignore facing and connections: a door always lies along the low-z side, and
        // a fence or wall is only its post, unlike in Paper.
        BoundingBox box = !m.isSolid() ? null
            : n.endsWith("_SLAB") ? new BoundingBox(0, 0, 0, 1, 0.5, 1)
            : n.endsWith("_FENCE_GATE") ? (open ? null : new BoundingBox(0, 0, 0.375, 1, 1.5, 0.625))
            : n.endsWith("_FENCE") || n.endsWith("_WALL") ? new BoundingBox(0.375, 0, 0.375, 0.625, 1.5, 0.625)
            : n.endsWith("_TRAPDOOR") ? (open ? new BoundingBox(0, 0, 0.8125, 1, 1, 1) : new BoundingBox(0, 0, 0, 1, 0.1875, 1))
            : n.endsWith("_DOOR") ? new BoundingBox(0, 0, 0, 1, 1, 0.1875)
            : m == Material.CACTUS ? new BoundingBox(0.0625, 0, 0.0625, 0.9375, 0.9375, 0.9375)
            : n.endsWith("CAMPFIRE") ? new BoundingBox(0, 0, 0, 1, 0.4375, 1)
            : new BoundingBox(0, 0, 0, 1, 1, 1);
        List<BoundingBox> boxes = box == null ? List.of() : List.of(box);
        return () -> boxes;
    }
}
