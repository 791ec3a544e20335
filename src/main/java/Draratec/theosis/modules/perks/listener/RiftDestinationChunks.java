/*
 * Loads a destination chunk and reports through a future whether it became available. When the
 * async chunk method exists, loading is delegated to it. Otherwise, non-regionized servers load
 * the chunk through a task scheduled for that region. Regionized servers without the async method
 * get false at once.
 */
package draratec.theosis.modules.perks.listener;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

import draratec.theosis.util.TheosisScheduler;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

final class RiftDestinationChunks {
    /**
     * Resolved once when the class loads; it is null when the server API lacks the method.
     */
    private static final Method ASYNC_LOAD = findAsyncLoad();

    private RiftDestinationChunks() {
    }

    static CompletableFuture<Boolean> load(Plugin plugin, World world, int chunkX, int chunkZ) {
        if (ASYNC_LOAD != null) {
            try {
                // The final true argument is the generate flag passed to getChunkAtAsync.
                Object result = ASYNC_LOAD.invoke(world, chunkX, chunkZ, true);
                if (result instanceof CompletableFuture<?> future) {
                    // handle turns an error or a null chunk into false instead of passing the
                    // exception on.
                    return future.handle((chunk, error) -> error == null && chunk != null);
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return CompletableFuture.completedFuture(false);
            }
            // Any result that is not a future also counts as a failed load.
            return CompletableFuture.completedFuture(false);
        }

        if (TheosisScheduler.isRegionized()) {
            return CompletableFuture.completedFuture(false);
        }

        CompletableFuture<Boolean> result = new CompletableFuture<>();
        // Unlike the async path, an exception from getChunkAt here completes the future
        // exceptionally rather than with false.
        TheosisScheduler.region(plugin, world, chunkX, chunkZ, () -> {
            try {
                result.complete(world.getChunkAt(chunkX, chunkZ) != null);
            } catch (RuntimeException exception) {
                result.completeExceptionally(exception);
            }
        });
        return result;
    }

    // Async chunk loading is looked up reflectively since not every server API provides it
    private static Method findAsyncLoad() {
        try {
            return World.class.getMethod("getChunkAtAsync", int.class, int.class, boolean.class);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }
}
