// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * A value that YamlConfiguration stores as a map of its serialize() output plus the "==" alias.
 * Implementations also provide a static deserialize(Map), a static valueOf(Map) or a constructor
 * taking the Map.
 */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
