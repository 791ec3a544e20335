/*
 * Describes the theosis:hell_rift perk type with constants: flint and steel only, MYTHIC minimum
 * rarity, level cap 1 and weight 2.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/** <b>Hell Rift</b> (Mythic · flint &amp; steel — capped at level 1). */
public final class HellRiftPerk implements PerkType {
	public static final String ID = "theosis:hell_rift";
	@Override public String id() { return ID; }
	@Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.FLINT_AND_STEEL); }
	@Override public Rarity defaultMinRarity() { return Rarity.MYTHIC; }
	@Override public int defaultMaxLevel() { return 1; }
	/**
	 * Weight 2 is a quarter of the 8 returned by GunpowderTouchPerk, which shares this category.
	 */
	@Override public int defaultWeight() { return 2; }
}
