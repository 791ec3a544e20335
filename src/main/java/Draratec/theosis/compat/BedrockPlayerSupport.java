/*
 * Decides at runtime whether a player joined through Bedrock. It tries the Geyser API, then the
 * Floodgate API, both reached only through reflection, and finally a fixed UUID prefix. Each
 * player's answer is cached by UUID for two seconds. The reflective methods are looked up once,
 * lazily and under a lock; if a class is absent its handles stay null and that source answers
 * false. invalidate and clear let the listener drop cached answers on join, quit and shutdown.
 */
package draratec.theosis.compat;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Runtime-only Bedrock detection with zero compile-time platform dependency.
 */
public final class BedrockPlayerSupport {
    private static final long CACHE_MS = 2_000L;
    private static final Map<UUID, CacheEntry> CACHE = new ConcurrentHashMap<>();

    private static boolean lookupInitialized;
    private static Method geyserApiAccessor;
    private static Method geyserIsBedrockPlayer;
    private static Method floodgateApiAccessor;
    private static Method floodgateIsPlayer;

    private BedrockPlayerSupport() {
    }

    public static boolean isBedrock(Player player) {
        // Null or offline players answer false without touching the cache.
        if (player == null || !player.isOnline()) {
            return false;
        }

        long now = System.currentTimeMillis();
        CacheEntry cached = CACHE.get(player.getUniqueId());
        // An entry stored at 10000 ms expires at 12000 ms; at exactly 12000 the player is queried
        // again.
        if (cached != null && cached.expiresAtMs > now) {
            return cached.bedrock;
        }

        UUID uuid = player.getUniqueId();
        // Evaluation short-circuits, so Floodgate and the UUID check run only when the sources
        // before them answer false.
        boolean bedrock = queryGeyser(uuid) || queryFloodgate(uuid) || looksLikeFloodgateUuid(uuid);
        CACHE.put(player.getUniqueId(), new CacheEntry(bedrock, now + CACHE_MS));
        return bedrock;
    }

    public static boolean platformPluginPresent() {
        Plugin geyser = Bukkit.getPluginManager().getPlugin("Geyser-Spigot");
        Plugin floodgate = Bukkit.getPluginManager().getPlugin("floodgate");
        // Checks the plugin names Geyser-Spigot and floodgate and counts a plugin only when it is
        // enabled, not merely loaded.
        return (geyser != null && geyser.isEnabled()) || (floodgate != null && floodgate.isEnabled());
    }

    public static void invalidate(Player player) {
        if (player != null) {
            CACHE.remove(player.getUniqueId());
        }
    }

    public static void clear() {
        CACHE.clear();
    }

    private static boolean queryGeyser(UUID uuid) {
        initializeLookup();
        if (geyserApiAccessor == null || geyserIsBedrockPlayer == null) {
            return false;
        }
        try {
            // The accessor is static, hence the null target; only a Boolean.TRUE result counts,
            // and any reflection, linkage or runtime failure becomes false.
            Object api = geyserApiAccessor.invoke(null);
            return api != null && Boolean.TRUE.equals(geyserIsBedrockPlayer.invoke(api, uuid));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    private static boolean queryFloodgate(UUID uuid) {
        initializeLookup();
        if (floodgateApiAccessor == null || floodgateIsPlayer == null) {
            return false;
        }
        try {
            Object api = floodgateApiAccessor.invoke(null);
            return api != null && Boolean.TRUE.equals(floodgateIsPlayer.invoke(api, uuid));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    private static boolean looksLikeFloodgateUuid(UUID uuid) {
        return uuid != null && uuid.toString().startsWith("00000000-0000-0000-0009-");
    }

    private static synchronized void initializeLookup() {
        if (lookupInitialized) {
            return;
        }
        // The flag is set before the lookups, so a failed lookup is not retried for the rest of
        // the run.
        lookupInitialized = true;

        try {
            Class<?> apiClass = Class.forName("org.geysermc.geyser.api.GeyserApi");
            geyserApiAccessor = apiClass.getMethod("api");
            geyserIsBedrockPlayer = apiClass.getMethod("isBedrockPlayer", UUID.class);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            geyserApiAccessor = null;
            geyserIsBedrockPlayer = null;
        }

        // Floodgate is resolved on its own, so a missing Geyser API does not stop Floodgate
        // detection, and the reverse.
        try {
            Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            floodgateApiAccessor = apiClass.getMethod("getInstance");
            floodgateIsPlayer = apiClass.getMethod("isFloodgatePlayer", UUID.class);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            floodgateApiAccessor = null;
            floodgateIsPlayer = null;
        }
    }

    /**
     * Caches one detection result together with the time at which it stops being used.
     */
    private record CacheEntry(boolean bedrock, long expiresAtMs) {
    }
}
