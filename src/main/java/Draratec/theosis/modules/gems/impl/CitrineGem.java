/*
 * Plain gem type with no passive effect and a default weight of 6; it sits outside the PassiveGem
 * registry.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.api.GemType;

import org.bukkit.Material;

public final class CitrineGem implements GemType { @Override public String id(){return "theosis:citrine";} @Override public Material material(){return Material.BRICK;} @Override public int maxTier(){return 3;} @Override public int defaultWeight(){return 6;} }
