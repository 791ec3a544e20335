// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    int asInt();

    long asLong();

    Plugin getOwningPlugin();
}
