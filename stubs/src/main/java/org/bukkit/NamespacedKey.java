// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    public static final String BUKKIT = "bukkit";

    private static final Pattern VALID_NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern VALID_KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !VALID_NAMESPACE.matcher(namespace).matches()) {
            throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        }
        if (key == null || !VALID_KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        }
        this.namespace = namespace;
        this.key = key;
        if (toString().length() >= 256) {
            throw new IllegalArgumentException("NamespacedKey must be less than 256 characters");
        }
    }

    public NamespacedKey(Plugin plugin, String key) {
        // Unlike Bukkit, which lowercases the key as well as the plugin name in this constructor,
        // this stub passes the key on unchanged. A key such as "MyKey" therefore fails the key
        // pattern and throws here, where Bukkit would store "mykey".
        this(requirePlugin(plugin).getName().toLowerCase(Locale.ROOT), key);
    }

    private static Plugin requirePlugin(Plugin plugin) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        return plugin;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    public static NamespacedKey fromString(String string, Plugin defaultNamespace) {
        if (string == null || string.isEmpty()) {
            throw new IllegalArgumentException("Input string must not be empty or null");
        }
        String[] parts = string.split(":", -1);
        if (parts.length > 2) return null;
        String key = parts.length == 2 ? parts[1] : parts[0];
        if (key.isEmpty() || !VALID_KEY.matcher(key).matches()) return null;
        if (parts.length == 2 && !parts[0].isEmpty()) {
            return VALID_NAMESPACE.matcher(parts[0]).matches() ? new NamespacedKey(parts[0], key) : null;
        }
        return defaultNamespace == null ? minecraft(key) : new NamespacedKey(defaultNamespace, key);
    }

    public static NamespacedKey fromString(String key) {
        return fromString(key, null);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof NamespacedKey other)) return false;
        return namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
