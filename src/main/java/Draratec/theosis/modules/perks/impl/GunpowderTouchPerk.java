/*
 * Describes the theosis:gunpowder_touch perk type with constants: flint and steel only, COMMON
 * minimum rarity, up to level 3 and weight 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/** <b>Gunpowder Touch</b> (Common · flint &amp; steel). */
public final class GunpowderTouchPerk implements PerkType {
	public static final String ID = "theosis:gunpowder_touch";
	@Override public String id() { return ID; }
	/**
	 * FLINT_AND_STEEL is shared with HellRiftPerk, so both types name the same item category.
	 */
	@Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.FLINT_AND_STEEL); }
	@Override public Rarity defaultMinRarity() { return Rarity.COMMON; }
	@Override public int defaultMaxLevel() { return 3; }
	@Override public int defaultWeight() { return 8; }
}
