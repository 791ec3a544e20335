/*
 * Fills in the PerkType contract with fixed values: chestplates are the only category, UNCOMMON is
 * the minimum rarity, the level cap is 1 and the weight is 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/** <b>Glancing Plate</b> (Uncommon · chestplate). */
public final class GlancingPlatePerk implements PerkType {
	/**
	 * No ID constant is exposed, so this literal is the only place the id string appears in the
	 * class.
	 */
	@Override public String id() { return "theosis:glancing_plate"; }
	@Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.CHESTPLATE); }
	@Override public Rarity defaultMinRarity() { return Rarity.UNCOMMON; }
	@Override public int defaultMaxLevel() { return 1; }
	@Override public int defaultWeight() { return 8; }
}
