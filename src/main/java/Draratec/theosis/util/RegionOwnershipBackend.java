/*
 * Asks whether the current thread's region owns an entity, block, location or chunk, with one
 * implementation per server kind.
 */
package draratec.theosis.util;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

interface RegionOwnershipBackend {
    boolean isOwned(Entity entity);

    boolean isOwned(Block block);

    boolean isOwned(Location location);

    boolean isOwned(World world, int chunkX, int chunkZ);
}
