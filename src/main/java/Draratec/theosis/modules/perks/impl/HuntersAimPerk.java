/*
 * Describes the theosis:hunters_aim perk type with fixed values: bows only, RARE minimum rarity
 * and up to level 2.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/** <b>Hunter's Aim</b> (Rare · bows). */
public final class HuntersAimPerk implements PerkType {
	public static final String ID = "theosis:hunters_aim";
	@Override public String id() { return ID; }
	@Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.BOW); }
	@Override public Rarity defaultMinRarity() { return Rarity.RARE; }
	@Override public int defaultMaxLevel() { return 2; }
	/**
	 * Weight 7 is one below the 8 used by HawkEyePerk and HemorrhagePerk on the same category.
	 */
	@Override public int defaultWeight() { return 7; }
}
