/* Stand-in of the Paper server: a flat world of stone below y 64 and air above; only changed blocks are kept. */
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.entity.EntitySpawnEvent;

import standin.Server;

public class World {
    private final String name;
    private final Map<Long, BlockData> blocks = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The heights are fixed here for every world, whereas Paper gives each world the limits of its
     * own dimension.
     */
    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    /**
     * Every chunk counts as loaded here, whereas Paper answers false for a chunk that is not in
     * memory.
     */
    public boolean isChunkLoaded(int x, int z) {
        return true;
    }

    public Chunk getChunkAt(int x, int z) {
        return new Chunk(this, x, z);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    private static long key(int x, int y, int z) {
        return (long) (x & 0x3ffffff) << 38 | (long) (z & 0x3ffffff) << 12 | (y & 0xfff);
    }

    public BlockData getBlockData(int x, int y, int z) {
        BlockData d = blocks.get(key(x, y, z));
        // A block that was never set reads as stone from -64 up to 63 and as air above, whereas
        // Paper gives the blocks the world generated.
        return d != null ? d.clone() : (y >= getMinHeight() && y < 64 ? Material.STONE : Material.AIR).createBlockData();
    }

    public void setBlockData(int x, int y, int z, BlockData data) {
        blocks.put(key(x, y, z), data.clone());
    }

    public List<Entity> getEntities() {
        return Server.current().entities.values().stream().filter(e -> e.getWorld() == this).toList();
    }

    public List<Player> getPlayers() {
        return Server.current().online.values().stream().filter(p -> p.getWorld() == this).toList();
    }

    /** Makes the entity, lets {@code with} set it up, then fires EntitySpawnEvent: a spawn left cancelled stays invalid. */
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> with) {
        for (EntityType t : EntityType.values()) {
            if (t.getEntityClass() == type) {
                return add(type.cast(make(t)), at, with);
            }
        }
        throw new IllegalArgumentException("Cannot spawn a " + type.getSimpleName());
    }

    public Entity spawnEntity(Location at, EntityType type) {
        return add(make(type), at, null);
    }

    private static Entity make(EntityType t) {
        return switch (t) {
            case PLAYER -> throw new IllegalArgumentException("Players join; they are not spawned");
            case MANNEQUIN -> new Mannequin();
            case TEXT_DISPLAY -> new TextDisplay();
            default -> new LivingEntity(t);
        };
    }

    private <T extends Entity> T add(T e, Location at, Consumer<? super T> with) {
        e.teleport(at);
        if (with != null) {
            with.accept(e);
        }
        EntitySpawnEvent event = new EntitySpawnEvent(e);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            Server.current().entities.put(e.getUniqueId(), e);
        }
        return e;
    }
}
