/*
 * Describes the theosis:guardians_soul perk type with fixed values: wolf armor only, MYTHIC
 * minimum rarity and a cap of level 1.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/** <b>Guardian's Soul</b> (Mythic · wolf armor), capped at level 1. */
public final class GuardiansSoulPerk implements PerkType {
	public static final String ID = "theosis:guardians_soul";
	@Override public String id() { return ID; }
	@Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.WOLF_ARMOR); }
	@Override public Rarity defaultMinRarity() { return Rarity.MYTHIC; }
	@Override public int defaultMaxLevel() { return 1; }
	/**
	 * Weight 2 matches HawksSightPerk and HellRiftPerk, which are also MYTHIC, and is well below
	 * the 8 that many lower-rarity perks use.
	 */
	@Override public int defaultWeight() { return 2; }
}
