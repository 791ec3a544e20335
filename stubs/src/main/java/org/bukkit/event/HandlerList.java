// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/**
 * Keeps registered listeners per priority in an EnumMap and caches them, LOWEST to MONITOR, in one
 * array that any register or successful unregister clears; every new list joins a static registry
 * that the unregisterAll methods sweep.
 */
public class HandlerList {
    private static final List<HandlerList> ALL_LISTS = new ArrayList<>();

    private final EnumMap<EventPriority, List<RegisteredListener>> slots = new EnumMap<>(EventPriority.class);
    private RegisteredListener[] baked;

    public HandlerList() {
        for (EventPriority priority : EventPriority.values()) {
            slots.put(priority, new ArrayList<>());
        }
        synchronized (ALL_LISTS) {
            ALL_LISTS.add(this);
        }
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL_LISTS) {
            for (HandlerList list : ALL_LISTS) {
                list.unregister(plugin);
            }
        }
    }

    public static void unregisterAll(Listener listener) {
        synchronized (ALL_LISTS) {
            for (HandlerList list : ALL_LISTS) {
                list.unregister(listener);
            }
        }
    }

    public synchronized void register(RegisteredListener listener) {
        List<RegisteredListener> slot = slots.get(listener.getPriority());
        if (slot.contains(listener)) {
            throw new IllegalStateException("This listener is already registered to priority " + listener.getPriority());
        }
        slot.add(listener);
        baked = null;
    }

    public synchronized void unregister(Plugin plugin) {
        for (List<RegisteredListener> slot : slots.values()) {
            if (slot.removeIf(registered -> registered.getPlugin().equals(plugin))) {
                baked = null;
            }
        }
    }

    public synchronized void unregister(Listener listener) {
        for (List<RegisteredListener> slot : slots.values()) {
            if (slot.removeIf(registered -> registered.getListener().equals(listener))) {
                baked = null;
            }
        }
    }

    public synchronized RegisteredListener[] getRegisteredListeners() {
        if (baked == null) {
            List<RegisteredListener> ordered = new ArrayList<>();
            for (List<RegisteredListener> slot : slots.values()) {
                ordered.addAll(slot);
            }
            baked = ordered.toArray(new RegisteredListener[0]);
        }
        return baked;
    }
}
