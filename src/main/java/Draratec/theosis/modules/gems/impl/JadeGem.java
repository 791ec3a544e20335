/*
 * Supplies fixed GemType constants for jade: its namespaced id, brick as item material, maximum
 * tier 3 and default weight 9.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.api.GemType;

import org.bukkit.Material;

public final class JadeGem implements GemType {
    public String id() {
        return "theosis:jade";
    }
    public Material material() {
        return Material.BRICK;
    }
    public int maxTier() {
        return 3;
    }
    public int defaultWeight() {
        return 9;
    }
}
