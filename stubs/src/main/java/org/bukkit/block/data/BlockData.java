// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.SoundGroup;

public interface BlockData extends java.lang.Cloneable {
    Material getMaterial();

    String getAsString();

    SoundGroup getSoundGroup();

    BlockData clone();
}
