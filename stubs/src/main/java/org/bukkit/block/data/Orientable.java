// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.block.data;

import java.util.Set;
import org.bukkit.Axis;

public interface Orientable extends org.bukkit.block.data.BlockData {
    Axis getAxis();

    void setAxis(Axis axis);

    Set<Axis> getAxes();
}
