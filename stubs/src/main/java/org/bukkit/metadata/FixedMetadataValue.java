// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.metadata;

import java.lang.ref.WeakReference;
import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final WeakReference<Plugin> owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        if (owningPlugin == null) throw new IllegalArgumentException("owningPlugin cannot be null");
        this.owningPlugin = new WeakReference<>(owningPlugin);
        this.value = value;
    }

    @Override
    public int asInt() {
        // Booleans give 1 or 0 and strings are trimmed here, as in asLong; Bukkit parses
        // toString() untrimmed, giving 0 for true or " 5".
        if (value instanceof Number n) return n.intValue();
        if (value instanceof Boolean b) return b ? 1 : 0;
        if (value instanceof String s) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public long asLong() {
        if (value instanceof Number n) return n.longValue();
        if (value instanceof Boolean b) return b ? 1L : 0L;
        if (value instanceof String s) {
            try {
                return Long.parseLong(s.trim());
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    @Override
    public Plugin getOwningPlugin() {
        return owningPlugin.get();
    }
}
