/*
 * A chestplate-only perk available from COMMON, with one level and default weight 8. In a weighted
 * pick it comes up more often than the weight-7 chestplate perk.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class AdrenalPulsePerk implements PerkType {
    @Override public String id() { return "theosis:adrenal_pulse"; }
    @Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.CHESTPLATE); }
    @Override public Rarity defaultMinRarity() { return Rarity.COMMON; }
    @Override public int defaultMaxLevel() { return 1; }
    @Override public int defaultWeight() { return 8; }
}
