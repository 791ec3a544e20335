// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** The contents of a plugin.yml: name, version and main are required. */
public final class PluginDescriptionFile {
    private static final Pattern VALID_NAME = Pattern.compile("^[A-Za-z0-9 _.-]+$");

    private String name;
    private String version;
    private String main;
    private Map<String, Map<String, Object>> commands = Collections.emptyMap();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (YAMLException e) {
            throw new InvalidDescriptionException(e, "Invalid plugin.yml");
        }
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new InvalidDescriptionException("plugin.yml is not a map");
        }
        loadMap(map);
    }

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName.replace(' ', '_');
        this.version = pluginVersion;
        this.main = mainClass;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Command name to its plugin.yml properties (description, usage, aliases, permission, ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    /**
     * Only name, version, main and commands are read here. Bukkit's class also reads keys such as
     * depend, softdepend, description, api-version and permissions, and offers getters for them.
     */
    private void loadMap(Map<?, ?> map) throws InvalidDescriptionException {
        Object nameValue = map.get("name");
        if (nameValue == null) {
            throw new InvalidDescriptionException("name is not defined");
        }
        name = nameValue.toString();
        if (!VALID_NAME.matcher(name).matches()) {
            throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        }
        name = name.replace(' ', '_');
        Object versionValue = map.get("version");
        if (versionValue == null) {
            throw new InvalidDescriptionException("version is not defined");
        }
        version = versionValue.toString();
        Object mainValue = map.get("main");
        if (mainValue == null) {
            throw new InvalidDescriptionException("main is not defined");
        }
        main = mainValue.toString();
        if (main.startsWith("org.bukkit.")) {
            throw new InvalidDescriptionException("main may not be within the org.bukkit namespace");
        }

        Object commandsValue = map.get("commands");
        if (commandsValue != null) {
            if (!(commandsValue instanceof Map<?, ?> commandMap)) {
                throw new InvalidDescriptionException("commands are of wrong type");
            }
            Map<String, Map<String, Object>> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> command : commandMap.entrySet()) {
                Map<String, Object> properties = new LinkedHashMap<>();
                if (command.getValue() instanceof Map<?, ?> values) {
                    for (Map.Entry<?, ?> property : values.entrySet()) {
                        properties.put(property.getKey().toString(), property.getValue());
                    }
                } else if (command.getValue() != null) {
                    throw new InvalidDescriptionException("command '" + command.getKey() + "' is of wrong type");
                }
                result.put(command.getKey().toString(), Collections.unmodifiableMap(properties));
            }
            commands = Collections.unmodifiableMap(result);
        }
    }
}
