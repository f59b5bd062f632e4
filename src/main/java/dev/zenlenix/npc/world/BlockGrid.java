/*
 * Answers the path Grid's two questions about a block position: how high its solid shape reaches,
 * and whether it is dangerous. search builds a grid that remembers every answer in a map for as
 * long as the instance lives. live builds one that reads the world on every call.
 */
package dev.zenlenix.npc.world;

import dev.zenlenix.npc.path.Grid;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.util.BoundingBox;

final class BlockGrid implements Grid {
    /**
     * Returned for positions in chunks that are not loaded, without loading the chunk; such
     * positions are always marked as danger.
     */
    private static final Cell NOWHERE = new Cell(UNLOADED, true);
    private final World world;
    private final Map<Long, Cell> seen;

    private BlockGrid(World world, boolean remember) {
        this.world = world;
        this.seen = remember ? new HashMap<>() : null;
    }

    static BlockGrid search(World world) {
        return new BlockGrid(world, true);
    }

    static BlockGrid live(World world) {
        return new BlockGrid(world, false);
    }

    @Override
    public double top(int x, int y, int z) {
        return cell(x, y, z).top;
    }

    @Override
    public boolean danger(int x, int y, int z) {
        return cell(x, y, z).danger;
    }

    /**
     * A remembering grid reads each position from the world at most once, so later block changes
     * are never seen by that instance.
     */
    private Cell cell(int x, int y, int z) {
        if (seen == null) {
            return look(x, y, z);
        }
        // 26 bits of x, 26 bits of z and 12 bits of y packed into one key
        long k = (long) (x & 0x3ffffff) << 38 | (long) (z & 0x3ffffff) << 12 | (y & 0xfff);
        Cell c = seen.get(k);
        if (c == null) {
            c = look(x, y, z);
            seen.put(k, c);
        }
        return c;
    }

    private Cell look(int x, int y, int z) {
        if (!world.isChunkLoaded(x >> 4, z >> 4)) {
            return NOWHERE;
        }
        // Positions above or below the world's build range count as empty and not dangerous, the
        // same as air.
        if (y < world.getMinHeight() || y >= world.getMaxHeight()) {
            return new Cell(0, false);
        }
        Block b = world.getBlockAt(x, y, z);
        Material m = b.getType();
        if (m.isAir()) {
            return new Cell(0, false);
        }
        BlockData data = b.getBlockData();
        boolean danger = switch (m) {
            case LAVA, WATER, SEAGRASS, TALL_SEAGRASS, KELP, KELP_PLANT, FIRE, SOUL_FIRE, CACTUS, MAGMA_BLOCK,
                 CAMPFIRE, SOUL_CAMPFIRE, SWEET_BERRY_BUSH, WITHER_ROSE, POWDER_SNOW, COBWEB, BUBBLE_COLUMN,
                 NETHER_PORTAL, END_PORTAL, END_GATEWAY, POINTED_DRIPSTONE -> true;
            // A block not in the list above is dangerous only when it is waterlogged.
            default -> data instanceof Waterlogged w && w.isWaterlogged();
        };
        // Open doors and gates count as passable, with top 0. Open trapdoors still go on to use
        // their collision shape.
        if (data instanceof Openable o && o.isOpen() && !Tag.TRAPDOORS.isTagged(m)) {
            return new Cell(0, danger);
        }
        // top is the highest collision box: 0.5 for a bottom slab, 1 for a full block, and 0 for a
        // block with no collision.
        double top = 0;
        for (BoundingBox box : b.getCollisionShape().getBoundingBoxes()) {
            top = Math.max(top, box.getMaxY());
        }
        return new Cell(top, danger);
    }

    private record Cell(double top, boolean danger) {
    }
}
