// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Maps aliases to ConfigurationSerializable classes: an alias is the class name. */
public final class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";

    private ConfigurationSerialization() {
    }

    public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
        // The alias here is always the full class name, unlike Bukkit, which uses a
        // @SerializableAs value when the class has one.
        return clazz.getName();
    }

    public static Class<? extends ConfigurationSerializable> getClassByAlias(String alias) {
        try {
            // Any class on the classpath resolves by its name without being registered, unlike
            // Bukkit, which finds only aliases given to registerClass.
            Class<?> found = Class.forName(alias);
            return ConfigurationSerializable.class.isAssignableFrom(found)
                    ? found.asSubclass(ConfigurationSerializable.class) : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Builds the object named by args' "==" alias; null (logged) when its factory fails. */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        if (alias == null) {
            throw new IllegalArgumentException("Cannot have null alias");
        }
        Class<? extends ConfigurationSerializable> clazz = getClassByAlias(alias.toString());
        if (clazz == null) {
            throw new IllegalArgumentException("Specified class does not exist ('" + alias + "')");
        }
        try {
            for (String name : new String[] {"deserialize", "valueOf"}) {
                Method method = findFactory(clazz, name);
                if (method != null) {
                    return (ConfigurationSerializable) method.invoke(null, args);
                }
            }
            Constructor<? extends ConfigurationSerializable> constructor = clazz.getConstructor(Map.class);
            return constructor.newInstance(args);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Could not find a deserializer for " + clazz.getName(), e);
        } catch (InvocationTargetException e) {
            log(clazz, e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            log(clazz, e);
        }
        return null;
    }

    private static Method findFactory(Class<?> clazz, String name) {
        try {
            Method method = clazz.getDeclaredMethod(name, Map.class);
            if (Modifier.isStatic(method.getModifiers())
                    && ConfigurationSerializable.class.isAssignableFrom(method.getReturnType())) {
                return method;
            }
        } catch (NoSuchMethodException ignored) {
            // Falls back to the next factory.
        }
        return null;
    }

    private static void log(Class<?> clazz, Throwable t) {
        Logger.getLogger(ConfigurationSerialization.class.getName())
                .log(Level.SEVERE, "Could not call deserialize for " + clazz.getName(), t);
    }
}
