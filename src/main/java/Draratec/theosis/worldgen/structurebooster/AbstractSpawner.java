/*
 * Decides, for each loaded chunk, whether a structure should be built there, and gives the
 * concrete spawners shared terrain helpers. The constructor reads the spawn rate and the biome
 * list from the spawner's config section. maybeSchedule filters by the biome at the chunk's centre
 * column, rolls the rate, then checks nearby loaded chunks for a marker with this spawner's key.
 * If all checks pass, it queues build on the booster with a fresh seed. Subclasses supply
 * markerKey and build, and use surfaceY, flatEnough and getBiomeId to place their blocks.
 */
package Draratec.theosis.worldgen.structurebooster;

import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.worldgen.structurebooster.util.BlockPlacer;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.HeightMap;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

public abstract class AbstractSpawner {

    protected final TheosisPlugin plugin;
    protected final StructureBooster booster;
    protected String configRoot;

    /**
     * Holds normalized namespace:path ids; an empty set lets every biome pass the filter in
     * maybeSchedule.
     */
    protected final Set<String> allowedBiomeIds = new HashSet<>();
    /**
     * Expected builds per thousand chunks; 0 is both the default and the floor applied on load,
     * and it turns the spawner off.
     */
    protected int per1kChunks = 0;
    /**
     * StructureBooster overwrites this through setMinDistance right after construction.
     */
    protected int minDistance = 512;

    protected AbstractSpawner(TheosisPlugin plugin, StructureBooster booster, String configRoot) {
        this.plugin = plugin;
        this.booster = booster;
        this.configRoot = configRoot;
        // Runs inside the constructor, so configRoot is assigned first, and subclass fields are
        // not yet initialized when it runs.
        loadCommon();
    }

    public void setMinDistance(int blocks) { this.minDistance = blocks; }

    protected void loadCommon() {
        // booster.section uses Objects.requireNonNull, so a missing section throws
        // NullPointerException and the spawner cannot be constructed.
        ConfigurationSection sec = booster.section(configRoot);
        this.per1kChunks = Math.max(0, sec.getInt("per_1k_chunks", 0));
        allowedBiomeIds.clear();
        // Blank entries normalize to null and are skipped.
        for (String raw : sec.getStringList("biomes")) {
            String id = normalizeBiomeId(raw);
            if (id != null) allowedBiomeIds.add(id);
        }
    }

    /**
     * Returns with no effect unless every check passes. The biome check comes before the roll, so
     * a biome miss draws nothing from the Random shared with other spawners.
     */
    public final void maybeSchedule(World world, Chunk chunk, Random rng) {
        if (per1kChunks <= 0) return;

        // Block coordinate of the chunk's centre column; chunk x = 3 gives 48 + 8 = 56.
        int cx = (chunk.getX() << 4) + 8;
        int cz = (chunk.getZ() << 4) + 8;
        int sy = surfaceY(world, cx, cz);
        String biomeId = getBiomeId(world, cx, sy, cz);
        if (!allowedBiomeIds.isEmpty() && !allowedBiomeIds.contains(biomeId)) return;

        // A rate of 5 gives p = 0.005, about 5 passes per 1000 chunks. Because nextDouble stays
        // below 1, a rate of 1000 or more passes every roll.
        double p = per1kChunks / 1000.0;
        if (rng.nextDouble() > p) return;

        // Runs after the roll because it may scan up to (2r+1)^2 chunks.
        if (!isFarEnough(world, chunk)) return;

        // The seed is drawn now, so the build's randomness is fixed when it is scheduled, not when
        // the queue runs it.
        scheduleBuild(world, chunk, rng.nextLong());
    }

    protected boolean isFarEnough(World world, Chunk chunk) {
        // 512 blocks gives (527>>4) = 32 chunks and r = 32, a 65x65 chunk square. Any distance up
        // to 16 gives r = 1. The square includes this chunk, so its own marker blocks a second
        // build.
        int minChunks = Math.max(1, (minDistance + 15) >> 4);
        int cx = chunk.getX();
        int cz = chunk.getZ();
        int r = Math.max(1, minChunks);

        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                int nx = cx + dx, nz = cz + dz;
                // Unloaded chunks are skipped, so a marker in a chunk that is not loaded does not
                // block placement.
                if (!world.isChunkLoaded(nx, nz)) continue;
                Chunk c = world.getChunkAt(nx, nz);
                // Only markers with this spawner's own key count; a structure of another type may
                // sit closer.
                if (BlockPlacer.hasStructureMarker(c, markerKey())) return false;
            }
        }
        return true;
    }

    protected abstract String markerKey();

    protected void scheduleBuild(World world, Chunk chunk, long localSeed) {
        // build runs later, on the main thread, from StructureBooster's pacing task; the world may
        // have changed by then.
        booster.enqueue(() -> build(world, chunk, new Random(localSeed)));
    }

    protected abstract void build(World world, Chunk chunk, Random rng);

    /** Y de superficie: primer bloque sólido desde arriba, más uno. */
    protected int surfaceY(World w, int x, int z) {
        // The loop stops above getMinHeight, so the bottom layer is never tested. A solid block at
        // 63 returns 64, the first free Y.
        for (int y = w.getMaxHeight() - 1; y > w.getMinHeight(); y--) {
            if (w.getBlockAt(x, y, z).getType().isSolid()) return y + 1;
        }
        return w.getMinHeight() + 1;
    }

    /** Chequeo de planitud alrededor del origen. */
    protected boolean flatEnough(World w, int x, int z, int radius, int maxDelta) {
        // Calls surfaceY (2*radius+1)^2 times, each scanning down from the top; radius 5 means 121
        // columns.
        int base = surfaceY(w, x, z);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int y = surfaceY(w, x + dx, z + dz);
                // Each column is compared with the centre, not with its neighbours, so heights
                // across the area may differ by up to 2*maxDelta.
                if (Math.abs(y - base) > maxDelta) return false;
            }
        }
        return true;
    }

    private static String normalizeBiomeId(String raw) {
        if (raw == null) return null;
        raw = raw.trim();
        if (raw.isEmpty()) return null;
        // "Desert" becomes "minecraft:desert"; "ns:Foo" is only lowercased.
        return raw.contains(":") ? raw.toLowerCase(Locale.ROOT) : "minecraft:" + raw.toLowerCase(Locale.ROOT);
    }

    /** Obtiene el id del bioma de forma robusta (namespace:path). */
    protected static String getBiomeId(World w, int x, int y, int z) {
        // Intento moderno: getBiomeKey(x,y,z)
        try {
            // Each attempt catches Throwable, so a missing method, a null result or a bad cast
            // falls through to the next.
            Method m = w.getClass().getMethod("getBiomeKey", int.class, int.class, int.class);
            Object key = m.invoke(w, x, y, z);
            // Lowercased so it matches the normalized ids in allowedBiomeIds.
            return key.toString().toLowerCase(Locale.ROOT); // "minecraft:desert"
        } catch (Throwable ignore) {}

        // Alternativa: Biome#getKey()
        try {
            Object biome = w.getBiome(x, y, z);
            Method mGetKey = biome.getClass().getMethod("getKey");
            Object key = mGetKey.invoke(biome);
            return key.toString().toLowerCase(Locale.ROOT);
        } catch (Throwable ignore) {}

        // Alternativa: Biome#name() -> prefix por defecto
        try {
            Object biome = w.getBiome(x, y, z);
            Method mName = biome.getClass().getMethod("name");
            // Uses the enum constant name, which carries no namespace.
            String nm = ((String) mName.invoke(biome)).toLowerCase(Locale.ROOT);
            return "minecraft:" + nm;
        } catch (Throwable ignore) {}

        // Ultra fallback: toString() de Biome
        Object biome = w.getBiome(x, y, z);
        // This last route has no try, so any exception here reaches the caller.
        String s = String.valueOf(biome).toLowerCase(Locale.ROOT);
        if (!s.contains(":")) s = "minecraft:" + s;
        return s;
    }

    protected int groundY(World w, int x, int z) {
        // Starts one above the top block of the WORLD_SURFACE heightmap, then walks down until the
        // block below is walkable. If none is found it ends at getMinHeight.
        int y = w.getHighestBlockYAt(x, z, HeightMap.WORLD_SURFACE) + 1;
        while (y > w.getMinHeight()) {
            Material m = w.getBlockAt(x, y - 1, z).getType();
            if (isWalkableGround(m)) break;
            y--;
        }
        return y;
    }

    protected boolean isWalkableGround(Material m) {
        if (m.isAir()) return false;
        // Matching on the name covers every leaf material.
        if (m.name().contains("LEAVES")) return false;
        return switch (m) {
            case SNOW, POWDER_SNOW, WATER, LAVA, ICE, FROSTED_ICE, PACKED_ICE, BLUE_ICE -> false;
            default -> true;
        };
    }
}
