// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.inventory.meta.components;

import java.util.List;
import org.bukkit.Material;

public interface ToolComponent {
    void setDefaultMiningSpeed(float speed);

    void setDamagePerBlock(int damage);

    void setRules(List<ToolRule> rules);

    ToolRule addRule(Material block, Float speed, Boolean correctForDrops);

    interface ToolRule {
    }
}
