// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** Loads plugins from their jars (or class directories), enables and disables them, and dispatches events. */
public final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final StandInCommandMap commandMap;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Map<?, ?>> permissions = new LinkedHashMap<>();
    private final Map<Class<?>, HandlerList> handlerLists = new ConcurrentHashMap<>();

    StandInPluginManager(StandInServer server, StandInCommandMap commandMap) {
        this.server = server;
        this.commandMap = commandMap;
    }

    // ---- loading, enabling, disabling ----

    /**
     * Reads plugin.yml from the jar (or a class directory), loads the main class through a class
     * loader over it (parent: the stand-in's loader), initializes it with its data folder
     * plugins/<name> under the server directory, registers its commands and calls onLoad.
     */
    public Plugin loadPlugin(File jar) {
        if (!jar.exists()) {
            throw new IllegalArgumentException(jar + " does not exist");
        }
        URLClassLoader loader;
        PluginDescriptionFile description;
        Map<?, ?> raw;
        try {
            loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) {
                throw new IllegalArgumentException(jar + " does not contain plugin.yml");
            }
            byte[] bytes;
            try (InputStream in = yml.openStream()) {
                bytes = in.readAllBytes();
            }
            description = new PluginDescriptionFile(new ByteArrayInputStream(bytes));
            raw = new Yaml(new SafeConstructor(new LoaderOptions())).load(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException | InvalidDescriptionException e) {
            throw new IllegalArgumentException("Cannot read plugin.yml of " + jar + ": " + e.getMessage(), e);
        }
        // The depend, softdepend and loadbefore entries are never read, so nothing checks or
        // orders dependencies, unlike Bukkit, which refuses a plugin whose hard dependency is
        // missing.
        String key = description.getName().toLowerCase(Locale.ENGLISH);
        if (plugins.containsKey(key)) {
            throw new IllegalArgumentException("A plugin named " + description.getName() + " is already loaded");
        }
        JavaPlugin plugin;
        try {
            Class<?> main = Class.forName(description.getMain(), true, loader);
            if (!JavaPlugin.class.isAssignableFrom(main)) {
                throw new IllegalArgumentException("main class `" + description.getMain() + "' does not extend JavaPlugin");
            }
            plugin = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot load main class " + description.getMain() + " of " + jar, e);
        }
        // The data folder always goes under the server directory, whereas Bukkit puts it beside
        // the jar, in the jar's parent folder.
        File dataFolder = new File(new File(server.getDirectory(), "plugins"), description.getName());
        plugin.init(server, description, dataFolder, jar, loader);
        StandInServer.routeToLog(plugin.getLogger(), "[" + description.getName() + "] ");
        plugins.put(key, plugin);
        if (raw.get("permissions") instanceof Map<?, ?> section) {
            permissions.put(key, section);
        }
        commandMap.registerAll(description.getName(), PluginCommandYamlParser.parse(plugin));
        plugin.getLogger().info("Loading " + description.getFullName());
        try {
            plugin.onLoad();
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error initializing " + description.getFullName(), t);
            throw new IllegalStateException("onLoad of " + description.getFullName() + " failed", t);
        }
        return plugin;
    }

    /** Enables the plugin; an exception from onEnable is logged and the plugin disabled again. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        if (!(plugin instanceof JavaPlugin javaPlugin)) {
            throw new IllegalArgumentException(plugin + " is not a JavaPlugin");
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            // No PluginEnableEvent is called after onEnable, unlike Bukkit's plugin loader.
            javaPlugin.setEnabled(true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
    }

    /** Disables the plugin (onDisable), then cancels its tasks and unregisters its listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        // No PluginDisableEvent is called, unlike Bukkit's plugin loader.
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + plugin.getDescription().getFullName(), t);
        }
        server.scheduler().cancelTasks(plugin);
        // Registered services and plugin messaging channels are not unregistered here, unlike
        // Bukkit's disablePlugin.
        HandlerList.unregisterAll(plugin);
    }

    /** Disables every plugin, the last loaded first. */
    public void disablePlugins() {
        List<Plugin> loaded = new ArrayList<>(plugins.values());
        Collections.reverse(loaded);
        for (Plugin plugin : loaded) {
            disablePlugin(plugin);
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.replace(' ', '_').toLowerCase(Locale.ENGLISH));
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** The extra properties of a plugin.yml command (e.g. "permission-message"), or null. */
    Object commandProperty(Plugin plugin, String command, String property) {
        Map<String, Object> properties = plugin.getDescription().getCommands().get(command);
        return properties == null ? null : properties.get(property);
    }

    // ---- events ----

    /** The handler list of an event class: from it up to the first class declaring static getHandlerList(). */
    public HandlerList getHandlerList(Class<? extends Event> type) {
        HandlerList cached = handlerLists.get(type);
        if (cached != null) {
            return cached;
        }
        Class<?> current = type;
        while (true) {
            try {
                Method method = current.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(method.getModifiers())) {
                    method.setAccessible(true);
                    HandlerList list = (HandlerList) method.invoke(null);
                    handlerLists.put(type, list);
                    return list;
                }
            } catch (NoSuchMethodException ignored) {
                // look at the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalPluginAccessException("Cannot get the handler list of " + type.getName() + ": " + e);
            }
            Class<?> parent = current.getSuperclass();
            if (parent == null || parent == Event.class || !Event.class.isAssignableFrom(parent)) {
                throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName()
                        + ". Static getHandlerList method required!");
            }
            current = parent;
        }
    }

    /** Calls every registered listener in priority order; what a listener throws is logged, never rethrown. */
    @Override
    public void callEvent(Event event) throws IllegalStateException {
        // No thread check is made, so every event runs on the calling thread, whereas Bukkit
        // throws IllegalStateException for an asynchronous event called on the main thread or a
        // synchronous one called off it.
        HandlerList handlers;
        try {
            handlers = getHandlerList(event.getClass());
        } catch (IllegalPluginAccessException e) {
            handlers = event.getHandlers();
        }
        for (RegisteredListener registration : handlers.getRegisteredListeners()) {
            Plugin plugin = registration.getPlugin();
            if (!plugin.isEnabled()) {
                continue;
            }
            try {
                registration.callEvent(event);
            } catch (Throwable t) {
                Throwable cause = t instanceof EventException && t.getCause() != null ? t.getCause() : t;
                plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + plugin.getDescription().getFullName(), cause);
            }
        }
    }

    /** Registers the listener's @EventHandler methods (public, inherited or its own) with one Event parameter. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName()
                        + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = parameters[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                if (!eventClass.isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            getHandlerList(eventClass).register(
                    new RegisteredListener(listener, executor, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (listener == null || priority == null || executor == null || plugin == null) {
            throw new IllegalArgumentException("Listener, priority, executor and plugin cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + event + " while not enabled");
        }
        getHandlerList(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }
}
