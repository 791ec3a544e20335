/*
 * Keeps temporary vine "ropes" in a chunk's persistent data as newline-separated text and removes
 * them once their time runs out. Callers record a placed vine with mark, which stores an expiry in
 * milliseconds and schedules a region task on that chunk. The task runs resume, which drops
 * expired or no-longer-vine entries, writes the rest back and schedules itself again for the
 * nearest remaining expiry. Every change is a full read, edit and write of the chunk's string, and
 * start queues a resume for each chunk already loaded.
 */
package draratec.theosis.modules.perks.listener;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

final class ExpeditionRopes {

    private final Plugin plugin;
    private final NamespacedKey key;

    ExpeditionRopes(Plugin plugin) { this.plugin = plugin; key = new NamespacedKey(plugin, "expedition_ropes"); }

    private record Rope(int x, int y, int z, long until, String data) {}

    // Each line: x;y;z;until;blockData. Entries outside this chunk or the world height are skipped.
    private Map<String, Rope> read(Chunk chunk) {
        Map<String, Rope> result = new LinkedHashMap<>();
        String raw = chunk.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        if (raw == null) return result;
        for (String line : raw.split("\n")) {
            String[] p = line.split(";", 5);
            if (p.length != 5) continue;
            try {
                int x = Integer.parseInt(p[0]), y = Integer.parseInt(p[1]), z = Integer.parseInt(p[2]);
                // An arithmetic shift floors negatives too: x = -1 gives -1 >> 4 = -1, the chunk
                // at -16..-1.
                if (x >> 4 != chunk.getX() || z >> 4 != chunk.getZ() || y < chunk.getWorld().getMinHeight() || y >= chunk.getWorld().getMaxHeight()) continue;
                result.put(position(x, y, z), new Rope(x, y, z, Long.parseLong(p[3]), p[4]));
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    private void write(Chunk chunk, Map<String, Rope> ropes) {
        // An empty map removes the key rather than storing an empty string, so read sees null and
        // returns an empty map.
        if (ropes.isEmpty()) { chunk.getPersistentDataContainer().remove(key); return; }
        StringBuilder raw = new StringBuilder();
        for (Rope r : ropes.values()) raw.append(r.x()).append(';').append(r.y()).append(';').append(r.z()).append(';').append(r.until()).append(';').append(r.data()).append('\n');
        chunk.getPersistentDataContainer().set(key, PersistentDataType.STRING, raw.toString());
    }

    private static String position(int x, int y, int z) { return x + "," + y + "," + z; }

    boolean contains(Block block) { return TheosisRegionOwnership.isOwned(block) && read(block.getChunk()).containsKey(position(block.getX(), block.getY(), block.getZ())); }

    void mark(Block block, long duration) {
        Chunk chunk = block.getChunk();
        Map<String, Rope> ropes = read(chunk);
        ropes.put(position(block.getX(), block.getY(), block.getZ()), new Rope(block.getX(), block.getY(), block.getZ(), System.currentTimeMillis() + duration, block.getBlockData().getAsString()));
        write(chunk, ropes);
        // Milliseconds become ticks at 50 ms each, truncated with a floor of 1: 30000 ms gives 600
        // ticks, 20 ms gives 1. If this fires early, resume finds the rope unexpired and
        // reschedules for what is left.
        schedule(chunk, Math.max(1L, duration / 50L));
    }

    /**
     * Unlike contains, this does no ownership check and leaves the block as it is.
     */
    void forget(Block block) { Map<String, Rope> ropes = read(block.getChunk()); ropes.remove(position(block.getX(), block.getY(), block.getZ())); write(block.getChunk(), ropes); }

    /**
     * Only a block that is still a vine is cleared, with physics off; the entry is dropped either
     * way.
     */
    void remove(Block block) { if (!contains(block)) return; if (block.getType() == Material.VINE) block.setType(Material.AIR, false); forget(block); }

    // Drops expired or broken ropes and reschedules for the next expiry (milliseconds rounded up to ticks).
    void resume(Chunk chunk) {
        // Ownership is checked at the chunk's minimum corner, so one point stands for the whole
        // chunk.
        if (!TheosisRegionOwnership.isOwned(new Location(chunk.getWorld(), chunk.getX() * 16, chunk.getWorld().getMinHeight(), chunk.getZ() * 16))) return;
        Map<String, Rope> ropes = read(chunk);
        long now = System.currentTimeMillis(), next = Long.MAX_VALUE;
        for (Iterator<Rope> iterator = ropes.values().iterator(); iterator.hasNext(); ) {
            Rope r = iterator.next();
            Block block = chunk.getBlock(r.x() & 15, r.y(), r.z() & 15);
            // A rope whose block is no longer a vine only loses its entry; the block is not
            // touched.
            if (block.getType() != Material.VINE) { iterator.remove(); continue; }
            if (r.until() <= now) { block.setType(Material.AIR, false); iterator.remove(); continue; }
            next = Math.min(next, r.until() - now);
        }
        write(chunk, ropes);
        // Rounding up keeps the next run from coming too soon: 120 ms left gives (120 + 49) / 50 =
        // 3 ticks.
        if (next != Long.MAX_VALUE) schedule(chunk, Math.max(1L, (next + 49L) / 50L));
    }

    private void schedule(Chunk chunk, long delay) {
        World world = chunk.getWorld(); int x = chunk.getX(), z = chunk.getZ();
        // The chunk may have unloaded by the time the task runs, so the loaded check is done again
        // inside the task.
        TheosisScheduler.regionLater(plugin, world, x, z, () -> { if (world.isChunkLoaded(x, z)) resume(world.getChunkAt(x, z)); }, delay);
    }

    void start() { for (World world : Bukkit.getWorlds()) for (Chunk chunk : world.getLoadedChunks()) { int x = chunk.getX(), z = chunk.getZ(); TheosisScheduler.region(plugin, world, x, z, () -> { if (world.isChunkLoaded(x, z)) resume(world.getChunkAt(x, z)); }); } }
}
