// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.world;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.persistence.PersistentDataContainer;
import standin.entity.Entities;
import standin.persistence.MapDataContainer;

/**
 * A 16x16 column of a world. Loading fires ChunkLoadEvent (isNewChunk on the first load) and then
 * EntitiesLoadEvent; unloading fires EntitiesUnloadEvent and ChunkUnloadEvent and keeps the chunk's
 * entities (players excepted) out of the world until it loads again.
 */
public final class StandInChunk implements Chunk {
    private final StandInWorld world;
    private final int x;
    private final int z;
    private final MapDataContainer data = new MapDataContainer();
    private final List<Entity> saved = new ArrayList<>();
    private boolean loaded;
    private boolean generated;

    StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    /** x and z are within the chunk (0..15). */
    @Override
    public Block getBlock(int x, int y, int z) {
        return world.getBlockAt((this.x << 4) + (x & 15), y, (this.z << 4) + (z & 15));
    }

    @Override
    public Entity[] getEntities() {
        load(true);
        return world.entitiesIn(x, z).toArray(new Entity[0]);
    }

    @Override
    public BlockState[] getTileEntities() {
        load(true);
        return world.tileStatesIn(x, z).toArray(new BlockState[0]);
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public boolean load() {
        return load(true);
    }

    /** Without generate, a chunk never loaded before stays unloaded (false). */
    @Override
    public boolean load(boolean generate) {
        if (loaded) {
            return true;
        }
        if (!generate && !generated) {
            return false;
        }
        boolean fresh = !generated;
        loaded = true;
        generated = true;
        world.fire(new ChunkLoadEvent(this, fresh));
        List<Entity> back = new ArrayList<>(saved);
        saved.clear();
        back.forEach(entity -> {
            world.attach(entity);
            Entities.state(entity).setUnloaded(false);
        });
        world.fire(new EntitiesLoadEvent(this, List.copyOf(back)));
        return true;
    }

    @Override
    public boolean unload() {
        return unload(true);
    }

    /** False while a player is in the chunk. Everything stays in memory, so save changes nothing. */
    public boolean unload(boolean save) {
        if (!loaded) {
            return true;
        }
        List<Entity> inside = world.entitiesIn(x, z);
        for (Entity entity : inside) {
            if (entity instanceof Player) {
                return false;
            }
        }
        world.fire(new EntitiesUnloadEvent(this, List.copyOf(inside)));
        for (Entity entity : inside) {
            world.detach(entity);
            Entities.state(entity).setUnloaded(true);
            saved.add(entity);
        }
        loaded = false;
        world.fire(new ChunkUnloadEvent(this));
        return true;
    }

    /** Drops a removed entity from the saved ones. */
    void forget(Entity entity) {
        saved.remove(entity);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public String toString() {
        return "StandInChunk{world=" + world.getName() + ", x=" + x + ", z=" + z + ", loaded=" + loaded + "}";
    }
}
