/*
 * Describes the theosis:gravity_crush perk type with fixed values: maces only, RARE minimum
 * rarity, level cap 1 and weight 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/** <b>Gravity Crush</b> (Rare · mace). */
public final class GravityCrushPerk implements PerkType {
	/**
	 * Public constant so callers can match this perk by id without repeating the literal.
	 */
	public static final String ID = "theosis:gravity_crush";
	@Override public String id() { return ID; }
	@Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.MACE); }
	@Override public Rarity defaultMinRarity() { return Rarity.RARE; }
	@Override public int defaultMaxLevel() { return 1; }
	@Override public int defaultWeight() { return 8; }
}
