/*
 * Answers each ownership question by passing it straight to Bukkit.isOwnedByCurrentRegion, which
 * exists only on threaded-region servers. TheosisRegionOwnership creates this class by reflection,
 * and only after probing for Paper's threaded-region classes, so it is not loaded elsewhere.
 */
package draratec.theosis.util;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

final class RegionizedRegionOwnershipBackend implements RegionOwnershipBackend {
    @Override
    public boolean isOwned(Entity entity) {
        return Bukkit.isOwnedByCurrentRegion(entity);
    }

    @Override
    public boolean isOwned(Block block) {
        return Bukkit.isOwnedByCurrentRegion(block);
    }

    @Override
    public boolean isOwned(Location location) {
        return Bukkit.isOwnedByCurrentRegion(location);
    }

    @Override
    public boolean isOwned(World world, int chunkX, int chunkZ) {
        return Bukkit.isOwnedByCurrentRegion(world, chunkX, chunkZ);
    }
}
