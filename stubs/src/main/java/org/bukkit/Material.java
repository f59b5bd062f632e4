/* Stand-in of the Paper server: the materials the plugin and the console use. */
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

import standin.Data;

public enum Material {
    // Blocks without collision (0), blocks with a collision shape (1), and items that are no blocks (2).
    AIR(0), CAVE_AIR(0), VOID_AIR(0), WATER(0), LAVA(0), SHORT_GRASS(0), SEAGRASS(0), TALL_SEAGRASS(0), KELP(0),
    KELP_PLANT(0), FIRE(0), SOUL_FIRE(0), SWEET_BERRY_BUSH(0), WITHER_ROSE(0), POWDER_SNOW(0), COBWEB(0),
    BUBBLE_COLUMN(0), NETHER_PORTAL(0), END_PORTAL(0), END_GATEWAY(0),
    STONE(1), DIRT(1), GRASS_BLOCK(1), COBBLESTONE(1), OAK_PLANKS(1), OAK_LOG(1), GLASS(1), MAGMA_BLOCK(1), CACTUS(1),
    CAMPFIRE(1), SOUL_CAMPFIRE(1), POINTED_DRIPSTONE(1), OAK_SLAB(1), STONE_SLAB(1), OAK_FENCE(1),
    COBBLESTONE_WALL(1), OAK_FENCE_GATE(1), OAK_DOOR(1), IRON_DOOR(1), OAK_TRAPDOOR(1), IRON_TRAPDOOR(1),
    DIAMOND_SWORD(2), IRON_SWORD(2), BOW(2), SHIELD(2), IRON_HELMET(2), IRON_CHESTPLATE(2), IRON_LEGGINGS(2),
    IRON_BOOTS(2);

    private final int kind;

    Material(int kind) {
        this.kind = kind;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public boolean isBlock() {
        return kind < 2;
    }

    /** Whether the block has a collision shape. */
    public boolean isSolid() {
        return kind == 1;
    }

    public BlockData createBlockData() {
        if (!isBlock()) {
            throw new IllegalArgumentException(this + " is not a block");
        }
        return Data.of(this);
    }

    /** By name, in any case, with or without "minecraft:"; null when there is none. */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
