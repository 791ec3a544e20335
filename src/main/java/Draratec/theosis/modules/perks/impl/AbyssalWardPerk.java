/*
 * A helmet-only perk whose defaults are minimum rarity MYTHIC, a single level and roll weight 3.
 * That weight makes it rarer than weight-8 or weight-10 perks in the same weighted pick.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class AbyssalWardPerk implements PerkType {
    @Override public String id() { return "theosis:abyssal_ward"; }
    @Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.HELMET); }
    @Override public Rarity defaultMinRarity() { return Rarity.MYTHIC; }
    @Override public int defaultMaxLevel() { return 1; }
    @Override public int defaultWeight() { return 3; }
}
