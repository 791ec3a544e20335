// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.structure;

import java.util.Random;
import org.bukkit.Location;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.util.BlockVector;

public interface Structure {
    BlockVector getSize();

    void place(Location location, boolean includeEntities, StructureRotation structureRotation, Mirror mirror,
               int palette, float integrity, Random random);

    void fill(Location corner1, Location corner2, boolean includeEntities);

    void fill(Location origin, BlockVector size, boolean includeEntities);
}
