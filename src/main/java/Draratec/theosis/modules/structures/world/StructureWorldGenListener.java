/*
 * Decides, each time a chunk loads, whether to try placing a structure whose origin lies inside
 * that chunk, and hands the attempt to the region scheduler to finish later. onChunkLoad filters
 * by module state, config flags and the world allow-list. For chunks already marked as used it
 * recovers their recorded placement instead. Otherwise it samples up to a configured number of
 * random origins, and the first origin that yields a candidate with a known size gets a single
 * chance roll. scheduleAttempt then re-checks footprint ownership and loaded chunks, retrying with
 * a longer delay, before height, spacing, support and placement checks and the final enqueue. One
 * Random instance is shared by sampling and all later checks.
 */
package draratec.theosis.modules.structures.world;

import java.util.List;
import java.util.Random;

import draratec.theosis.config.ConfigService;
import draratec.theosis.modules.structures.StructureBiomeResolver;
import draratec.theosis.modules.structures.StructurePlacementStore;
import draratec.theosis.modules.structures.StructuresModule;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.util.BlockVector;
import org.bukkit.util.Vector;

public final class StructureWorldGenListener implements Listener {

    private final StructuresModule structures;
    private final ConfigService config;
    /**
     * Unseeded Random, so origins and picks differ between runs and are not derived from the world
     * seed.
     */
    private final Random random = new Random();

    public StructureWorldGenListener(StructuresModule structures, ConfigService config) {
        this.structures = structures;
        this.config = config;
    }

    /**
     * MONITOR priority means the load is handled after other listeners; the event itself is never
     * modified here.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkLoad(ChunkLoadEvent e) {
        if (!structures.isActive()) return;
        if (!config.structures().getBoolean("structures.worldgen.enabled", true)) return;

        Chunk chunk = e.getChunk();
        World world = chunk.getWorld();
        if (!isWorldAllowed(world)) return;

        // A used chunk is not sampled again, so reloading it does not start another placement from
        // this listener.
        if (structures.isChunkUsed(chunk)) {
            structures.recoverPlacementFromChunk(chunk);
            return;
        }

        boolean isNew = e.isNewChunk();
        boolean allowNew = config.structures().getBoolean("structures.worldgen.spawn_in_new_chunks", true);
        boolean allowOld = config.structures().getBoolean("structures.worldgen.spawn_in_old_chunks", true);
        if (isNew && !allowNew) return;
        if (!isNew && !allowOld) return;

        // Negative configured distances are clamped to 0, which turns the spawn-distance check
        // below off.
        int minSpawn = Math.max(0, config.structures().getInt("structures.worldgen.min_distance_from_spawn_blocks", 0));
        Location spawn = world.getSpawnLocation();
        // Spawn is flattened to y=0 so the distance test compares horizontal positions only.
        Vector spawn2D = spawn.toVector().setY(0);

        int attempts = Math.max(1, config.structures().getInt("structures.worldgen.attempts_per_chunk", 3));
        int margin = Math.max(0, config.structures().getInt("structures.worldgen.origin_margin_blocks", 3));
        // Local origin range inside the chunk: a margin of 3 gives 3..12, keeping origins off the
        // chunk edges. A margin above 7 (e.g. 8 gives 8..7) leaves an empty range, so the full
        // 0..15 is used instead.
        int minLocal = 0 + margin;
        int maxLocal = 15 - margin;
        if (minLocal > maxLocal) {
            minLocal = 0;
            maxLocal = 15;
        }

        for (int i = 0; i < attempts; i++) {
            // Shifting the chunk coordinate by 4 gives the chunk's corner block; e.g. chunk 2 with
            // margin 3 gives 32 + 3 + nextInt(10), so 35..44.
            int x = (chunk.getX() << 4) + minLocal + random.nextInt((maxLocal - minLocal) + 1);
            int z = (chunk.getZ() << 4) + minLocal + random.nextInt((maxLocal - minLocal) + 1);

            if (minSpawn > 0) {
                // Squared distances avoid a square root, and the double cast keeps minSpawn *
                // minSpawn from overflowing int; an origin that is too close just moves on to the
                // next attempt.
                if (spawn2D.distanceSquared(new Vector(x, 0, z)) < ((double) minSpawn * minSpawn)) continue;
            }

            StructureBiomeResolver.Sample biome = structures.structureBiomeAt(world, x, z);
            List<String> candidates = structures.pickCandidatesFor(world, biome);
            // An empty candidate list or an unknown size uses up only this attempt, not the whole
            // chunk.
            if (candidates.isEmpty()) continue;

            String id = candidates.get(random.nextInt(candidates.size()));
            BlockVector size = structures.getTowerSize(id);
            if (size == null) continue;

            double chance = structures.chunkChanceFor(id, isNew);
            // Unlike the skips above, a failed roll ends work for the chunk, so chance applies
            // once per chunk, not per attempt. With chance 0.25, nextDouble() < 0.25 passes about
            // a quarter of the time; any chance of 1 or more always passes.
            if (chance <= 0.0 || random.nextDouble() >= chance) return;

            // The first try runs 2 ticks later with 5 retries left.
            scheduleAttempt(world, chunk, id, size, x, z, 2, 5);
            return;
        }
    }

    /**
     * Runs on the origin chunk's region after delayTicks. Ownership and loaded-chunk failures
     * reschedule with a 6-tick delay while retriesLeft is above 0, giving at most six runs from a
     * start of 5; every other failure drops the attempt outright.
     */
    private void scheduleAttempt(World world, Chunk originChunk, String id, BlockVector size, int x, int z, int delayTicks, int retriesLeft) {
        TheosisScheduler.regionLater(structures.plugin(), world, originChunk.getX(), originChunk.getZ(), () -> {
            if (!structures.isActive()) return;
            // The origin chunk may have unloaded during the delay.
            if (!originChunk.isLoaded()) return;
            if (!isWorldAllowed(world)) return;

            if (!ownsFootprint(world, x, z, size)) {
                if (retriesLeft > 0) scheduleAttempt(world, originChunk, id, size, x, z, 6, retriesLeft - 1);
                return;
            }

            if (!areFootprintChunksLoaded(world, x, z, size)) {
                if (retriesLeft > 0) scheduleAttempt(world, originChunk, id, size, x, z, 6, retriesLeft - 1);
                return;
            }

            int y = structures.resolveSpawnY(id, world, x, z);
            // Integer.MIN_VALUE is the marker for no usable height from resolveSpawnY.
            if (y == Integer.MIN_VALUE) return;

            Location at = new Location(world, x, y, z);
            int minDist = structures.minDistanceBetweenStructures(id);
            // Spacing is measured from the footprint centre: origin x=40 with width 9 gives 40 + 4
            // = 44. A width of 0 or less counts as 1, so the centre equals the origin.
            int centerX = x + (Math.max(1, size.getBlockX()) / 2);
            int centerZ = z + (Math.max(1, size.getBlockZ()) / 2);

            // Two spacing checks: nearby structure chunks, then stored placements by world name; a
            // null store skips the second.
            if (minDist > 0 && structures.hasStructureChunkNear(world, centerX, centerZ, minDist)) return;

            StructurePlacementStore store = structures.placementStore();
            if (minDist > 0 && store != null
                    && !store.isFarEnough(world.getName(), centerX, centerZ, minDist)) return;

            // Support and placement checks come last, after the spacing checks; support uses the
            // same shared Random.
            if (!structures.hasEnoughSupport(id, world, at.getBlockX(), at.getBlockY(), at.getBlockZ(), size, random)) return;
            if (!structures.isGoodPlacement(id, at, size)) return;

            structures.enqueuePlaceReserved(id, at, random, size, minDist);
        }, delayTicks);
    }

    /**
     * Converts the footprint's block span to a chunk span with >> 4, which floors for negatives
     * too (x=-1 gives chunk -1). E.g. x=30, width 5 covers blocks 30..34, so chunks 1..2; every
     * one must pass TheosisRegionOwnership.isOwned.
     */
    private boolean ownsFootprint(World world, int x, int z, BlockVector size) {
        int minChunkX = x >> 4;
        int minChunkZ = z >> 4;
        int maxChunkX = (x + Math.max(1, size.getBlockX()) - 1) >> 4;
        int maxChunkZ = (z + Math.max(1, size.getBlockZ()) - 1) >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (!TheosisRegionOwnership.isOwned(world, chunkX, chunkZ)) return false;
            }
        }
        return true;
    }

    /**
     * Disabled worlds are rejected first. A non-empty allowed_worlds list admits only listed
     * names, trimmed and matched case-insensitively; with no list, only the three default world
     * names pass.
     */
    private boolean isWorldAllowed(World world) {
        if (world == null) return false;
        if (config.isWorldDisabled(world)) return false;

        List<String> allowedWorlds = config.structures().getStringList("structures.worldgen.allowed_worlds");
        if (allowedWorlds != null && !allowedWorlds.isEmpty()) {
            String worldName = world.getName();
            for (String allowed : allowedWorlds) {
                if (allowed != null && allowed.trim().equalsIgnoreCase(worldName)) return true;
            }
            return false;
        }

        String worldName = world.getName();
        return worldName.equalsIgnoreCase("world")
                || worldName.equalsIgnoreCase("world_nether")
                || worldName.equalsIgnoreCase("world_the_end");
    }

    /**
     * Same span arithmetic as ownsFootprint, but tests loaded state; isChunkLoaded does not load
     * the chunk.
     */
    private boolean areFootprintChunksLoaded(World w, int originX, int originZ, BlockVector size) {
        int minX = originX;
        int minZ = originZ;
        int maxX = originX + Math.max(1, size.getBlockX()) - 1;
        int maxZ = originZ + Math.max(1, size.getBlockZ()) - 1;

        int minCx = minX >> 4, maxCx = maxX >> 4, minCz = minZ >> 4, maxCz = maxZ >> 4;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                if (!w.isChunkLoaded(cx, cz)) return false;
            }
        }
        return true;
    }
}
