// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.CollectionNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration stored as YAML (snakeyaml): nested maps become sections, comments are kept when
 * options().parseComments() is on, and ConfigurationSerializable values are written as maps with
 * their "==" alias. Output is block style with a 2-space indent and no anchors or aliases.
 */
public class YamlConfiguration extends FileConfiguration {
    @Override
    public String saveToString() {
        // Indent and width are fixed at 2 and 80 in this stub, whereas Bukkit takes them from
        // options().indent() and options().width().
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setIndent(2);
        dumperOptions.setWidth(80);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setProcessComments(options().parseComments());
        YamlRepresenter representer = new YamlRepresenter(dumperOptions);
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()), representer, dumperOptions);
        // No header or footer is written in this stub, unlike Bukkit, which writes
        // options().getHeader() and getFooter() as comments on the root node and returns "" only
        // when those are empty as well.
        MappingNode node = toNodeTree(this, representer);
        if (node.getValue().isEmpty()) {
            return "";
        }
        StringWriter writer = new StringWriter();
        yaml.serialize(node, writer);
        return writer.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Objects.requireNonNull(contents, "Contents cannot be null");
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setProcessComments(options().parseComments());
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        YamlConstructor constructor = new YamlConstructor(loaderOptions);
        DumperOptions dumperOptions = new DumperOptions();
        Yaml yaml = new Yaml(constructor, new Representer(dumperOptions), dumperOptions, loaderOptions);
        Node root;
        try {
            root = yaml.compose(new java.io.StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (root != null && !(root instanceof MappingNode)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        for (String key : new ArrayList<>(getKeys(false))) {
            set(key, null);
        }
        // Only key comments are read in this stub; unlike Bukkit, no header or footer is loaded
        // into options().
        if (root != null) {
            try {
                fromNodeTree((MappingNode) root, this, constructor);
            } catch (YAMLException | ClassCastException e) {
                throw new InvalidConfigurationException(e);
            }
        }
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) {
            options = new YamlConfigurationOptions(this);
        }
        return (YamlConfigurationOptions) options;
    }

    /** Loads file; a missing file gives an empty configuration, other failures are logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        Objects.requireNonNull(file, "File cannot be null");
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // A missing file is an empty configuration.
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        Objects.requireNonNull(reader, "Stream cannot be null");
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger(YamlConfiguration.class.getName())
                    .log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    private static void fromNodeTree(MappingNode node, ConfigurationSection section, YamlConstructor constructor) {
        constructor.flatten(node);
        for (NodeTuple tuple : node.getValue()) {
            Node keyNode = tuple.getKeyNode();
            Node valueNode = tuple.getValueNode();
            String key = String.valueOf(constructor.construct(keyNode));
            if (valueNode instanceof MappingNode mapping && !hasSerializedType(mapping)) {
                fromNodeTree(mapping, section.createSection(key), constructor);
            } else {
                section.set(key, constructor.construct(valueNode));
            }
            section.setComments(key, readComments(keyNode.getBlockComments()));
            List<CommentLine> inline = new ArrayList<>();
            if (keyNode.getInLineComments() != null) {
                inline.addAll(keyNode.getInLineComments());
            }
            if (!(valueNode instanceof CollectionNode) && valueNode.getInLineComments() != null) {
                inline.addAll(valueNode.getInLineComments());
            }
            section.setInlineComments(key, readComments(inline));
        }
    }

    private static boolean hasSerializedType(MappingNode node) {
        for (NodeTuple tuple : node.getValue()) {
            if (tuple.getKeyNode() instanceof ScalarNode scalar
                    && ConfigurationSerialization.SERIALIZED_TYPE_KEY.equals(scalar.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static MappingNode toNodeTree(ConfigurationSection section, YamlRepresenter representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            String key = entry.getKey();
            Node keyNode = representer.represent(key);
            Node valueNode = entry.getValue() instanceof ConfigurationSection child
                    ? toNodeTree(child, representer)
                    : representer.represent(detach(entry.getValue()));
            keyNode.setBlockComments(writeComments(section.getComments(key), CommentType.BLOCK));
            List<CommentLine> inline = writeComments(section.getInlineComments(key), CommentType.IN_LINE);
            if (valueNode instanceof CollectionNode) {
                keyNode.setInLineComments(inline);
            } else {
                valueNode.setInLineComments(inline);
            }
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    /** A copy of nested lists, sets and maps, so no collection is written twice (as an alias). */
    private static Object detach(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            map.forEach((k, v) -> copy.put(k, detach(v)));
            return copy;
        }
        if (value instanceof Set<?> set) {
            Set<Object> copy = new LinkedHashSet<>();
            set.forEach(v -> copy.add(detach(v)));
            return copy;
        }
        if (value instanceof Collection<?> list) {
            List<Object> copy = new ArrayList<>();
            list.forEach(v -> copy.add(detach(v)));
            return copy;
        }
        return value;
    }

    /** Comment lines without the one space after '#'; blank lines are null entries. */
    private static List<String> readComments(List<CommentLine> lines) {
        List<String> result = new ArrayList<>();
        if (lines == null) {
            return result;
        }
        for (CommentLine line : lines) {
            if (line.getCommentType() == CommentType.BLANK_LINE) {
                result.add(null);
            } else {
                String value = line.getValue();
                result.add(value.startsWith(" ") ? value.substring(1) : value);
            }
        }
        return result;
    }

    private static List<CommentLine> writeComments(List<String> comments, CommentType type) {
        List<CommentLine> lines = new ArrayList<>();
        for (String comment : comments) {
            lines.add(comment == null
                    ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                    : new CommentLine(null, null, comment.isEmpty() ? "" : " " + comment, type));
        }
        return lines;
    }

    private static final class YamlConstructor extends SafeConstructor {
        private YamlConstructor(LoaderOptions options) {
            super(options);
            yamlConstructors.put(Tag.MAP, new ConstructSerializableMap());
        }

        private Object construct(Node node) {
            return constructObject(node);
        }

        private void flatten(MappingNode node) {
            flattenMapping(node);
        }

        /** Maps holding the "==" alias are turned into their ConfigurationSerializable object. */
        private final class ConstructSerializableMap extends ConstructYamlMap {
            @Override
            public Object construct(Node node) {
                if (node.isTwoStepsConstruction()) {
                    throw new YAMLException("Unexpected referential mapping structure. Node: " + node);
                }
                Map<?, ?> raw = (Map<?, ?>) super.construct(node);
                if (!raw.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
                    return raw;
                }
                Map<String, Object> typed = new LinkedHashMap<>();
                raw.forEach((k, v) -> typed.put(String.valueOf(k), v));
                try {
                    return ConfigurationSerialization.deserializeObject(typed);
                } catch (IllegalArgumentException e) {
                    throw new YAMLException("Could not deserialize object", e);
                }
            }

            @Override
            public void construct2ndStep(Node node, Object object) {
                throw new YAMLException("Unexpected referential mapping structure. Node: " + node);
            }
        }
    }

    private static final class YamlRepresenter extends Representer {
        private YamlRepresenter(DumperOptions options) {
            super(options);
            multiRepresenters.put(ConfigurationSection.class,
                    data -> representData(((ConfigurationSection) data).getValues(false)));
            multiRepresenters.put(ConfigurationSerializable.class, data -> {
                ConfigurationSerializable serializable = (ConfigurationSerializable) data;
                Map<String, Object> values = new LinkedHashMap<>();
                values.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY,
                        ConfigurationSerialization.getAlias(serializable.getClass()));
                values.putAll(serializable.serialize());
                return representData(values);
            });
        }
    }
}
