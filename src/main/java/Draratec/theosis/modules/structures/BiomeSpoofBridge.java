/*
 * Finds the biome at a block for structure logic. It prefers an external adapter's original-biome
 * answer over what the world reports, and caches results for a limited time in an LRU cache.
 * hookNow() looks for the adapter by reflection: first in the named plugin, then through a static
 * instanceOrNull() in any enabled plugin, then in a plugin field of the adapter type. It stores
 * the instance and method in volatile fields. biomeForLogic() checks the cache per 4x4x4 cell;
 * otherwise resolveBiomeNoHookScan() asks the adapter and falls back to World.getBiome and then
 * PLAINS.
 */
package draratec.theosis.modules.structures;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.plugin.Plugin;

public final class BiomeSpoofBridge {

    private static final String ADAPTER_CLASS = "Draratec.aeternum.world.BiomeSpoofAdapter";
    private static final String AETERNUM_PLUGIN_NAME = "Aeternum";

    /**
     * The cache holds at most 8192 cells, and each entry is reused for at most 30 seconds.
     */
    private static final int BIOME_CACHE_MAX = 8192;
    private static final long BIOME_CACHE_TTL_MS = 30_000;

    private final Plugin owner;

    private volatile Object adapter;
    private volatile Method mGetOriginalOrNull;

    /**
     * Access-ordered (third argument true), so get() refreshes an entry and removeEldestEntry
     * evicts the least recently used cell past the cap; LinkedHashMap is not thread-safe, so every
     * access locks on it.
     */
    private final Map<BiomeKey, CachedBiome> biomeCache =
            new LinkedHashMap<BiomeKey, CachedBiome>(BIOME_CACHE_MAX, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<BiomeKey, CachedBiome> eldest) {
                    return size() > BIOME_CACHE_MAX;
                }
            };

    public BiomeSpoofBridge(Plugin owner) {
        this.owner = owner;
        hookNow();
    }

    public Biome biomeForLogic(World w, int x, int y, int z) {
        // A null world gives PLAINS and is not cached.
        if (w == null) return Biome.PLAINS;

        long now = System.currentTimeMillis();
        // Cached at biome (4x4x4) resolution
        BiomeKey key = new BiomeKey(w.getUID(), x >> 2, y >> 2, z >> 2);

        CachedBiome cached;
        synchronized (biomeCache) {
            cached = biomeCache.get(key);
        }
        // Entries older than the TTL are resolved again and overwritten rather than removed.
        if (cached != null && (now - cached.timeMs) <= BIOME_CACHE_TTL_MS) {
            return cached.biome;
        }

        Biome resolved = resolveBiomeNoHookScan(w, x, y, z);

        synchronized (biomeCache) {
            biomeCache.put(key, new CachedBiome(resolved, now));
        }
        return resolved;
    }

    private Biome resolveBiomeNoHookScan(World w, int x, int y, int z) {
        // Reads both volatile fields once, so a hookNow() running at the same time cannot null
        // them halfway through this call.
        Object current = adapter;
        Method method = mGetOriginalOrNull;
        if (current != null && method != null) {
            try {
                Object ret = method.invoke(current, w, x, y, z);
                if (ret instanceof Biome biome) {
                    return biome;
                }
            } catch (Throwable ignored) {
                // A failed call drops the hook, so later lookups go straight to the world's biome
                // until hookNow() is called again.
                adapter = null;
                mGetOriginalOrNull = null;
            }
        }

        try {
            return w.getBiome(x, y, z);
        } catch (Throwable ignored) {
            return Biome.PLAINS;
        }
    }

    public void hookNow() {
        // The hook is cleared first, so if every search below fails, lookups use the world's own
        // biome.
        adapter = null;
        mGetOriginalOrNull = null;

        Plugin aeternum = Bukkit.getPluginManager().getPlugin(AETERNUM_PLUGIN_NAME);
        if (aeternum != null && aeternum.isEnabled()) {
            if (tryHookPlugin(aeternum)) return;
        }

        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            if (p == null || !p.isEnabled()) continue;
            if (tryHookPlugin(p)) return;
        }

        // Last resort: look for an adapter instance held in a plugin field
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            if (p == null || !p.isEnabled()) continue;
            try {
                for (Field f : p.getClass().getDeclaredFields()) {
                    if (!f.getType().getName().equals(ADAPTER_CLASS)) continue;
                    f.setAccessible(true);
                    Object inst = f.get(p);
                    if (inst == null) continue;

                    Method mGet = inst.getClass().getMethod(
                            "getOriginalBiomeApproxOrNull",
                            World.class, int.class, int.class, int.class
                    );

                    adapter = inst;
                    mGetOriginalOrNull = mGet;

                    owner.getLogger().info("[Structures] Hooked BiomeSpoofAdapter via plugin field: " + p.getName());
                    return;
                }
            } catch (Throwable ignored) {}
        }

        owner.getLogger().info("[Structures] BiomeSpoofAdapter not found. Using Bukkit biome fallback.");
    }

    private boolean tryHookPlugin(Plugin plugin) {
        try {
            ClassLoader cl = plugin.getClass().getClassLoader();
            // The adapter class is looked up through each plugin's own class loader, without
            // initializing it. The hook needs a public static instanceOrNull() that returns an
            // instance, plus a public getOriginalBiomeApproxOrNull(World, int, int, int).
            Class<?> c = Class.forName(ADAPTER_CLASS, false, cl);

            Method mInstance = c.getMethod("instanceOrNull");
            Object inst = mInstance.invoke(null);
            if (inst == null) return false;

            Method mGet = c.getMethod(
                    "getOriginalBiomeApproxOrNull",
                    World.class, int.class, int.class, int.class
            );

            adapter = inst;
            mGetOriginalOrNull = mGet;

            owner.getLogger().info("[Structures] Hooked BiomeSpoofAdapter via instanceOrNull() from " + plugin.getName());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public void clearCache() {
        synchronized (biomeCache) {
            biomeCache.clear();
        }
    }

    private record BiomeKey(UUID worldUid, int x4, int y4, int z4) {}

    private record CachedBiome(Biome biome, long timeMs) {}
}
