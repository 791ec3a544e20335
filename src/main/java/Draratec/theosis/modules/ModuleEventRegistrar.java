/*
 * Registers each @EventHandler method of a listener with the Bukkit plugin manager by hand instead
 * of through normal listener registration. register scans the listener's class and every
 * superclass. createInvoker builds a MethodHandle call, or a reflective fallback, for each handler
 * found. Each handler is wrapped in an executor that asks isBlocked whether the event belongs to a
 * world the config disables. The ConfigService is captured at registration but queried at every
 * event, so world settings are read per event. Perk listeners differ only in that they may still
 * run in disabled worlds when the config allows perks there.
 */
package draratec.theosis.modules;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;

import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.event.entity.EntityEvent;
import org.bukkit.event.hanging.HangingEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleEvent;
import org.bukkit.event.weather.WeatherEvent;
import org.bukkit.event.world.WorldEvent;
import org.bukkit.plugin.EventExecutor;

public final class ModuleEventRegistrar {
    private ModuleEventRegistrar() {
    }

    /**
     * Ordinary listeners are suppressed whenever their event resolves to a disabled world.
     */
    public static void register(Listener listener, TheosisPlugin plugin) {
        register(listener, plugin, plugin.configService(), false);
    }

    /**
     * Perk listeners are suppressed in disabled worlds only when the config does not enable perks
     * there.
     */
    public static void registerPerks(Listener listener, TheosisPlugin plugin) {
        register(listener, plugin, plugin.configService(), true);
    }

    private static void register(Listener listener, TheosisPlugin plugin, ConfigService config, boolean perkListener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener");
        }

        Set<String> registeredMethods = new HashSet<>();
        // Walks from the concrete class up to Object, so handlers declared in superclasses are
        // registered too.
        for (Class<?> type = listener.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler handler = method.getAnnotation(EventHandler.class);
                // Bridge and synthetic methods are skipped so compiler-generated copies of a
                // handler are not registered a second time.
                if (handler == null || method.isBridge() || method.isSynthetic()) {
                    continue;
                }

                Class<?>[] parameters = method.getParameterTypes();
                // A bad signature is logged and skipped rather than thrown, so the listener's
                // other handlers still register.
                if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                    plugin.getLogger().severe("Invalid @EventHandler method " + listener.getClass().getName()
                            + "#" + method.getName() + ": exactly one Event parameter is required.");
                    continue;
                }

                // Subclasses are scanned first, so when a subclass overrides a superclass handler
                // the signature is already taken and the superclass copy is skipped; the event is
                // then delivered once, to the override.
                String signature = method.getName() + "(" + parameters[0].getName() + ")";
                if (!registeredMethods.add(signature)) {
                    continue;
                }

                @SuppressWarnings("unchecked")
                Class<? extends Event> eventType = (Class<? extends Event>) parameters[0];
                EventInvoker invoker = createInvoker(method, listener);
                // The type check guards the invoker, whose handle accepts only the declared event
                // type. Blocked events are dropped before the handler runs.
                EventExecutor executor = (ignored, event) -> {
                    if (!eventType.isInstance(event)) {
                        return;
                    }
                    if (isBlocked(event, config, perkListener)) {
                        return;
                    }
                    try {
                        invoker.invoke(event);
                    } catch (Error error) {
                        throw error;
                    } catch (Exception exception) {
                        throw new EventException(exception);
                    } catch (Throwable throwable) {
                        throw new EventException(new Exception(throwable));
                    }
                };

                // Priority and ignoreCancelled come from the handler's annotation, so they keep
                // the meaning they have under normal registration.
                plugin.getServer().getPluginManager().registerEvent(
                        eventType,
                        listener,
                        handler.priority(),
                        executor,
                        plugin,
                        handler.ignoreCancelled()
                );
            }
        }
    }

    /**
     * privateLookupIn gives access to private handlers in the declaring class. Instance methods
     * are bound to the listener. asType widens the parameter to Event so one call shape serves
     * every handler. If any step fails, the code falls back to setAccessible and Method.invoke.
     * The fallback unwraps InvocationTargetException so the handler's own exception reaches the
     * executor.
     */
    private static EventInvoker createInvoker(Method method, Listener listener) {
        try {
            MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(method.getDeclaringClass(), MethodHandles.lookup());
            MethodHandle handle = lookup.unreflect(method);
            if (!Modifier.isStatic(method.getModifiers())) {
                handle = handle.bindTo(listener);
            }
            MethodHandle eventHandle = handle.asType(MethodType.methodType(void.class, Event.class));
            return event -> invokeEventHandle(eventHandle, event);
        } catch (IllegalAccessException | RuntimeException ignored) {
            method.setAccessible(true);
            return event -> {
                try {
                    method.invoke(listener, event);
                } catch (InvocationTargetException exception) {
                    throw exception.getCause();
                }
            };
        }
    }

    /**
     * invokeExact demands the exact type (Event)void; the asType step produces that type and this
     * method's parameter supplies it, so the call matches.
     */
    private static void invokeEventHandle(MethodHandle handle, Event event) throws Throwable {
        handle.invokeExact(event);
    }

    /**
     * Events for leaving, moving, respawning and closing are never blocked, so their handlers run
     * even in disabled worlds. For the rest: if no world can be found, or the world is enabled,
     * the event passes.
     */
    private static boolean isBlocked(Event event, ConfigService config, boolean perkListener) {
        if (event instanceof PlayerChangedWorldEvent
                || event instanceof PlayerTeleportEvent
                || event instanceof PlayerRespawnEvent
                || event instanceof PlayerQuitEvent
                || event instanceof PlayerKickEvent
                || event instanceof InventoryCloseEvent) {
            return false;
        }

        World world = resolveWorld(event);
        if (world == null || !config.isWorldDisabled(world)) {
            return false;
        }

        // An ordinary listener is always blocked here. A perk listener is blocked only when
        // perksEnabledInDisabledWorlds is false.
        return !perkListener || !config.perksEnabledInDisabledWorlds();
    }

    /**
     * Checks event families in a fixed order and returns the first match. Inventory events use the
     * viewing player's world. Events outside these families return null and are therefore never
     * blocked.
     */
    private static World resolveWorld(Event event) {
        if (event instanceof PlayerEvent playerEvent) {
            return playerEvent.getPlayer().getWorld();
        }
        if (event instanceof EntityEvent entityEvent) {
            return entityEvent.getEntity().getWorld();
        }
        if (event instanceof BlockEvent blockEvent) {
            return blockEvent.getBlock().getWorld();
        }
        if (event instanceof InventoryEvent inventoryEvent) {
            return inventoryEvent.getView().getPlayer().getWorld();
        }
        if (event instanceof HangingEvent hangingEvent) {
            return hangingEvent.getEntity().getWorld();
        }
        if (event instanceof VehicleEvent vehicleEvent) {
            return vehicleEvent.getVehicle().getWorld();
        }
        if (event instanceof WeatherEvent weatherEvent) {
            return weatherEvent.getWorld();
        }
        if (event instanceof WorldEvent worldEvent) {
            return worldEvent.getWorld();
        }
        return null;
    }

    @FunctionalInterface
    private interface EventInvoker {
        void invoke(Event event) throws Throwable;
    }
}
