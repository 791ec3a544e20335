/*
 * Supplies fixed GemType constants for magnetite: its namespaced id, brick as item material,
 * maximum tier 3 and default weight 5.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.api.GemType;

import org.bukkit.Material;

public final class MagnetiteGem implements GemType {
    public String id() {
        return "theosis:magnetite";
    }
    public Material material() {
        return Material.BRICK;
    }
    public int maxTier() {
        return 3;
    }
    public int defaultWeight() {
        return 5;
    }
}
