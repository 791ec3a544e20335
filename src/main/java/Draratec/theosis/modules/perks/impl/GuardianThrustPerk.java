/*
 * Describes the theosis:guardian_thrust perk type with constants: polearms only, RARE minimum
 * rarity, up to level 3 and weight 5.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/** <b>Guardian Thrust</b> (Rare · polearms). */
public final class GuardianThrustPerk implements PerkType {
	/**
	 * Public id constant, returned unchanged by id().
	 */
	public static final String ID = "theosis:guardian_thrust";
	@Override public String id() { return ID; }
	@Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.POLEARM); }
	@Override public Rarity defaultMinRarity() { return Rarity.RARE; }
	@Override public int defaultMaxLevel() { return 3; }
	@Override public int defaultWeight() { return 5; }
}
