/*
 * Describes the theosis:harpoon_tug perk type with fixed values: tridents only, UNCOMMON minimum
 * rarity, level cap 1 and weight 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/** <b>Harpoon Tug</b> (Uncommon · tridents). */
public final class HarpoonTugPerk implements PerkType {
	/**
	 * The id is an inline literal with no public constant, unlike most sibling perks.
	 */
	@Override public String id() { return "theosis:harpoon_tug"; }
	@Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.TRIDENT); }
	@Override public Rarity defaultMinRarity() { return Rarity.UNCOMMON; }
	@Override public int defaultMaxLevel() { return 1; }
	@Override public int defaultWeight() { return 8; }
}
