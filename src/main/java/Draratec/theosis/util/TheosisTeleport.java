/*
 * Teleports an entity through Paper's asynchronous teleportAsync when the running server has it,
 * and otherwise through the synchronous Entity.teleport, always returning a
 * CompletableFuture<Boolean>. The reflective lookups run once in static initialization and leave a
 * field null when a method or flag type is missing; the public methods choose a path by testing
 * those fields. teleportRetainingPassengers tries the flagged overload first, then the plain async
 * one, then the synchronous call with the cause.
 */
package draratec.theosis.util;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerTeleportEvent;

/** Paper async teleportation wrapper with a synchronous fallback for missing API. */
public final class TheosisTeleport {
    /**
     * Null when Entity has no teleportAsync(Location) method.
     */
    private static final Method SIMPLE_ASYNC = findSimpleAsync();
    private static final FlaggedTeleport FLAGGED_ASYNC = findFlaggedAsync();

    private TheosisTeleport() {
    }

    public static CompletableFuture<Boolean> teleport(Entity entity, Location destination) {
        // A null entity or destination yields an already completed false instead of an exception.
        if (entity == null || destination == null) {
            return CompletableFuture.completedFuture(false);
        }
        if (SIMPLE_ASYNC != null) {
            return invokeFuture(SIMPLE_ASYNC, entity, destination);
        }
        return CompletableFuture.completedFuture(entity.teleport(destination));
    }

    public static CompletableFuture<Boolean> teleportRetainingPassengers(Entity entity, Location destination, PlayerTeleportEvent.TeleportCause cause) {
        if (entity == null || destination == null) {
            return CompletableFuture.completedFuture(false);
        }
        if (FLAGGED_ASYNC != null) {
            // Builds a one-element array of the TeleportFlag type holding RETAIN_PASSENGERS. It
            // must be a typed array, not Object[], because reflection passes it as the varargs
            // parameter.
            Object flags = Array.newInstance(FLAGGED_ASYNC.flagType(), 1);
            Array.set(flags, 0, FLAGGED_ASYNC.retainPassengers());
            return invokeFuture(FLAGGED_ASYNC.method(), entity, destination, cause, flags);
        }
        // Without the flagged overload, this falls back to the plain async teleport, which passes
        // neither the cause nor the retain-passengers flag.
        if (SIMPLE_ASYNC != null) {
            return teleport(entity, destination);
        }
        return CompletableFuture.completedFuture(entity.teleport(destination, cause));
    }

    private static Method findSimpleAsync() {
        try {
            return Entity.class.getMethod("teleportAsync", Location.class);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private static FlaggedTeleport findFlaggedAsync() {
        try {
            ClassLoader loader = Entity.class.getClassLoader();
            Class<?> flagType = Class.forName("io.papermc.paper.entity.TeleportFlag", false, loader);
            @SuppressWarnings({"rawtypes", "unchecked"})
            Class<? extends Enum> stateType = (Class<? extends Enum>) Class.forName("io.papermc.paper.entity.TeleportFlag$EntityState", false, loader);
            Object retainPassengers = Enum.valueOf(stateType, "RETAIN_PASSENGERS");
            // The varargs parameter is declared as an array type, so its Class comes from a
            // zero-length array of TeleportFlag.
            Class<?> flagArrayType = java.lang.reflect.Array.newInstance(flagType, 0).getClass();
            Method method = Entity.class.getMethod("teleportAsync", Location.class, PlayerTeleportEvent.TeleportCause.class, flagArrayType);
            return new FlaggedTeleport(method, flagType, retainPassengers);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static CompletableFuture<Boolean> invokeFuture(Method method, Entity entity, Object... args) {
        try {
            // A result that is not a CompletableFuture becomes completed false. An exception
            // thrown by the teleport itself is unwrapped from InvocationTargetException and
            // returned as a failed future.
            Object result = method.invoke(entity, args);
            if (result instanceof CompletableFuture<?>) {
                return (CompletableFuture<Boolean>) result;
            }
            return CompletableFuture.completedFuture(false);
        } catch (IllegalAccessException exception) {
            return CompletableFuture.failedFuture(exception);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause() == null ? exception : exception.getCause();
            return CompletableFuture.failedFuture(cause);
        }
    }

    private record FlaggedTeleport(Method method, Class<?> flagType, Object retainPassengers) {
    }
}
