// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.inventory.ItemStack;

/**
 * A section of a configuration: an ordered map of keys to values, where nested sections are
 * MemorySection values. Paths use the root's path separator ('.' by default). Values missing here
 * fall back to the same path in the root's defaults.
 */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Entry> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    protected MemorySection() {
        if (!(this instanceof Configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.path = "";
        this.fullPath = "";
        this.parent = null;
        this.root = (Configuration) this;
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        // A null parent or path throws NullPointerException from Objects.requireNonNull in this
        // stub, where Bukkit throws IllegalArgumentException with the same message; get, set,
        // createSection, createPath and getDefault differ in the same way on null input.
        Objects.requireNonNull(parent, "Parent cannot be null");
        Objects.requireNonNull(path, "Path cannot be null");
        this.path = path;
        this.parent = parent;
        this.root = parent.getRoot();
        if (root == null) {
            throw new IllegalStateException("Path cannot be orphaned");
        }
        this.fullPath = createPath(parent, path);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        if (root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) {
                result.addAll(defaults.getKeys(deep));
            }
        }
        char sep = separator();
        for (Map.Entry<String, Entry> e : map.entrySet()) {
            result.add(e.getKey());
            if (deep && e.getValue().value instanceof ConfigurationSection child) {
                for (String sub : child.getKeys(true)) {
                    result.add(e.getKey() + sep + sub);
                }
            }
        }
        return result;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) {
                result.putAll(defaults.getValues(deep));
            }
        }
        char sep = separator();
        for (Map.Entry<String, Entry> e : map.entrySet()) {
            Object value = e.getValue().value;
            result.put(e.getKey(), value);
            if (deep && value instanceof ConfigurationSection child) {
                for (Map.Entry<String, Object> sub : child.getValues(true).entrySet()) {
                    result.put(e.getKey() + sep + sub.getKey(), sub.getValue());
                }
            }
        }
        return result;
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        if (root.options().copyDefaults()) {
            return contains(path);
        }
        return get(path, null) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public String getName() {
        return path;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        Objects.requireNonNull(path, "Path cannot be null");
        if (path.isEmpty()) {
            return this;
        }
        int last = path.lastIndexOf(separator());
        ConfigurationSection section = last < 0 ? this : find(path.substring(0, last));
        if (section == null) {
            return def;
        }
        String key = path.substring(last + 1);
        if (section == this) {
            Entry entry = map.get(key);
            return entry == null ? def : entry.value;
        }
        return section.get(key, def);
    }

    @Override
    public void set(String path, Object value) {
        Objects.requireNonNull(path, "Path cannot be null");
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Cannot set to an empty path");
        }
        int last = path.lastIndexOf(separator());
        ConfigurationSection section = this;
        if (last >= 0) {
            section = find(path.substring(0, last));
            if (section == null) {
                if (value == null) {
                    return;
                }
                section = createSection(path.substring(0, last));
            }
        }
        String key = path.substring(last + 1);
        if (section != this) {
            section.set(key, value);
        } else if (value == null) {
            map.remove(key);
        } else {
            Entry entry = map.get(key);
            if (entry == null) {
                map.put(key, new Entry(value));
            } else {
                entry.value = value;
            }
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        Objects.requireNonNull(path, "Path cannot be null");
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Cannot create section at empty path");
        }
        char sep = separator();
        ConfigurationSection section = this;
        int start = 0;
        int idx;
        while ((idx = path.indexOf(sep, start)) != -1) {
            String node = path.substring(start, idx);
            ConfigurationSection child = localSection(section, node);
            section = child != null ? child : section.createSection(node);
            start = idx + 1;
        }
        String key = path.substring(start);
        if (section != this) {
            return section.createSection(key);
        }
        MemorySection result = new MemorySection(this, key);
        map.put(key, new Entry(result));
        return result;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b ? b : false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> l ? l : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> l ? l : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (Object o : list) {
            if (o instanceof String || isPrimitiveWrapper(o)) {
                result.add(String.valueOf(o));
            }
        }
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<?> list = getList(path);
        List<Integer> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (Object o : list) {
            if (o instanceof Number n) {
                result.add(n.intValue());
            } else if (o instanceof Character c) {
                result.add((int) c.charValue());
            } else if (o instanceof String s) {
                try {
                    result.add(Integer.valueOf(s));
                } catch (NumberFormatException ignored) {
                    // Not a number: skipped, as in the real API.
                }
            }
        }
        return result;
    }

    @Override
    public List<Double> getDoubleList(String path) {
        List<?> list = getList(path);
        List<Double> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (Object o : list) {
            if (o instanceof Number n) {
                result.add(n.doubleValue());
            } else if (o instanceof Character c) {
                result.add((double) c.charValue());
            } else if (o instanceof String s) {
                try {
                    result.add(Double.valueOf(s));
                } catch (NumberFormatException ignored) {
                    // Not a number: skipped, as in the real API.
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<?> list = getList(path);
        List<Map<?, ?>> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (Object o : list) {
            if (o instanceof Map<?, ?> m) {
                result.add(m);
            }
        }
        return result;
    }

    @Override
    public ItemStack getItemStack(String path) {
        return getItemStack(path, getDefault(path) instanceof ItemStack i ? i : null);
    }

    @Override
    public ItemStack getItemStack(String path, ItemStack def) {
        return get(path, def) instanceof ItemStack i ? i : def;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) {
            return val instanceof ConfigurationSection cs ? cs : null;
        }
        // Only the defaults hold a section here: an empty one is created, whose reads fall back
        // to the defaults.
        return get(path, getDefault(path)) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public List<String> getComments(String path) {
        int last = path.lastIndexOf(separator());
        ConfigurationSection section = last < 0 ? this : find(path.substring(0, last));
        String key = path.substring(last + 1);
        if (section == this) {
            Entry entry = map.get(key);
            return entry == null ? Collections.emptyList() : entry.comments;
        }
        return section == null ? Collections.emptyList() : section.getComments(key);
    }

    @Override
    public List<String> getInlineComments(String path) {
        int last = path.lastIndexOf(separator());
        ConfigurationSection section = last < 0 ? this : find(path.substring(0, last));
        String key = path.substring(last + 1);
        if (section == this) {
            Entry entry = map.get(key);
            return entry == null ? Collections.emptyList() : entry.inlineComments;
        }
        return section == null ? Collections.emptyList() : section.getInlineComments(key);
    }

    @Override
    public void setComments(String path, List<String> comments) {
        int last = path.lastIndexOf(separator());
        ConfigurationSection section = last < 0 ? this : find(path.substring(0, last));
        String key = path.substring(last + 1);
        if (section == this) {
            Entry entry = map.get(key);
            if (entry != null) {
                entry.comments = copyComments(comments);
            }
        } else if (section != null) {
            section.setComments(key, comments);
        }
    }

    @Override
    public void setInlineComments(String path, List<String> comments) {
        int last = path.lastIndexOf(separator());
        ConfigurationSection section = last < 0 ? this : find(path.substring(0, last));
        String key = path.substring(last + 1);
        if (section == this) {
            Entry entry = map.get(key);
            if (entry != null) {
                entry.inlineComments = copyComments(comments);
            }
        } else if (section != null) {
            section.setInlineComments(key, comments);
        }
    }

    /** Full path of key below section, from the root; the section's own path when key is empty. */
    public static String createPath(ConfigurationSection section, String key) {
        Objects.requireNonNull(section, "Cannot create path without a section");
        Configuration root = section.getRoot();
        if (root == null) {
            throw new IllegalStateException("Cannot create path without a root");
        }
        String base = section.getCurrentPath();
        if (key == null || key.isEmpty()) {
            return base;
        }
        return base.isEmpty() ? key : base + root.options().pathSeparator() + key;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='" + root.getClass().getSimpleName() + "']";
    }

    protected Object getDefault(String path) {
        Objects.requireNonNull(path, "Path cannot be null");
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    private ConfigurationSection getDefaultSection() {
        Configuration defaults = root.getDefaults();
        if (defaults != null && defaults.isConfigurationSection(fullPath)) {
            return defaults.getConfigurationSection(fullPath);
        }
        return null;
    }

    private char separator() {
        return root.options().pathSeparator();
    }

    /** The section stored at path (local values only, nothing created), or null. */
    private ConfigurationSection find(String path) {
        char sep = separator();
        ConfigurationSection section = this;
        int start = 0;
        while (section != null) {
            int idx = path.indexOf(sep, start);
            String node = idx < 0 ? path.substring(start) : path.substring(start, idx);
            section = localSection(section, node);
            if (idx < 0) {
                return section;
            }
            start = idx + 1;
        }
        return null;
    }

    private static ConfigurationSection localSection(ConfigurationSection section, String key) {
        if (section instanceof MemorySection ms) {
            Entry entry = ms.map.get(key);
            return entry != null && entry.value instanceof ConfigurationSection cs ? cs : null;
        }
        return section.get(key, null) instanceof ConfigurationSection cs ? cs : null;
    }

    private static List<String> copyComments(List<String> comments) {
        return comments == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(comments));
    }

    private static boolean isPrimitiveWrapper(Object o) {
        return o instanceof Integer || o instanceof Boolean || o instanceof Character || o instanceof Byte
                || o instanceof Short || o instanceof Double || o instanceof Long || o instanceof Float;
    }

    /** A stored value with the comment lines above it and beside it (null lines are blank lines). */
    private static final class Entry {
        private Object value;
        private List<String> comments = Collections.emptyList();
        private List<String> inlineComments = Collections.emptyList();

        private Entry(Object value) {
            this.value = value;
        }
    }
}
