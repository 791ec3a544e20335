/*
 * Describes the theosis:guard_breaker perk type with fixed values. It may apply to both axes and
 * maces, needs at least RARE and caps at level 1.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/**
 * <b>Guard Breaker</b> (Rare · axe and mace).
 */
public final class GuardBreakerPerk implements PerkType {
	public static final String ID = "theosis:guard_breaker";
	@Override public String id() { return ID; }
	// Rolls on axes as well as maces.
	@Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.AXE, ItemCategory.MACE); }
	@Override public Rarity defaultMinRarity() { return Rarity.RARE; }
	@Override public int defaultMaxLevel() { return 1; }
	/**
	 * Weight 6 sits below the 8 that most sibling perks return, such as GuardBreakPerk on maces.
	 */
	@Override public int defaultWeight() { return 6; }
}
