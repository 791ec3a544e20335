package draratec.theosis.util;

import java.lang.reflect.Method;

import org.bukkit.Server;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.plugin.Plugin;

/**
 * Removes station display entities, skipping the removal while the server is stopping.
 */
public final class StationDisplayCleanup {
    /**
     * Looked up by reflection because the method may be missing from the server API. When it is
     * absent, the server is always treated as not stopping.
     */
    private static final Method IS_STOPPING = stoppingMethod();

    private StationDisplayCleanup() {}

    /**
     * Removes a display entity directly when the current region owns it,
     * otherwise schedules the removal on the entity's own scheduler.
     */
    public static void retire(Plugin plugin, ItemDisplay display) {
        // During shutdown nothing is removed, whether the removal would happen now or later.
        if (isStopping(plugin)) return;
        Runnable remove = () -> {
            // Checked again because shutdown can begin between scheduling the removal and running
            // it.
            if (!isStopping(plugin)) display.remove();
        };
        if (TheosisRegionOwnership.isOwned(display)) {
            display.remove();
        } else {
            TheosisScheduler.entity(plugin, display, remove);
        }
    }

    private static boolean isStopping(Plugin plugin) {
        Server server = plugin.getServer();
        // A server without isStopping, or no server at all, counts as running.
        if (IS_STOPPING == null || server == null) return false;
        try {
            return (boolean) IS_STOPPING.invoke(server);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Could not check station display shutdown state", error);
        }
    }

    private static Method stoppingMethod() {
        try {
            return Server.class.getMethod("isStopping");
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }
}
