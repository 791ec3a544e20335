/*
 * Fixed gem type definition: id theosis:topaz, brick as its material, a maximum tier of 3 and a
 * default weight of 6.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.api.GemType;

import org.bukkit.Material;

public final class TopazGem implements GemType {
    @Override public String id() { return "theosis:topaz"; }
    @Override public Material material() { return Material.BRICK; }
    @Override public int maxTier() { return 3; }
    @Override public int defaultWeight() { return 6; }
}
