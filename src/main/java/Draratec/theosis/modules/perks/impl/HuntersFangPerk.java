/*
 * Describes the theosis:hunters_fang perk type with constants: wolf armor only, UNCOMMON minimum
 * rarity, up to level 3 and weight 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/** Hunter's Fang — wolf armor perk. */
public final class HuntersFangPerk implements PerkType {
	public static final String ID = "theosis:hunters_fang";
	@Override public String id() {
		return ID;
	}
	/**
	 * Shares WOLF_ARMOR with GuardiansSoulPerk; each call returns a new EnumSet.
	 */
	@Override public Set<ItemCategory> categories() {
		return EnumSet.of(ItemCategory.WOLF_ARMOR);
	}
	@Override public Rarity defaultMinRarity() {
		return Rarity.UNCOMMON;
	}
	@Override public int defaultMaxLevel() {
		return 3;
	}
	@Override public int defaultWeight() {
		return 8;
	}
}
