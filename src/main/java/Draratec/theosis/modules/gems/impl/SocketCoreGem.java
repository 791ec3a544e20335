/*
 * Supplies fixed GemType constants for socket core: its namespaced id, brick as item material,
 * maximum tier 1 and default weight 2.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.api.GemType;

import org.bukkit.Material;

public final class SocketCoreGem implements GemType {
    public String id() {
        return "theosis:socket_core";
    }
    public Material material() {
        return Material.BRICK;
    }
    public int maxTier() {
        return 1;
    }
    public int defaultWeight() {
        return 2;
    }
}
