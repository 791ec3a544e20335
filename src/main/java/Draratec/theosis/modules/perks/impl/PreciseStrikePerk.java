/*
 * Describes a trident perk, theosis:precise_strike, with default minimum rarity COMMON, default
 * maximum level 1 and weight 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class PreciseStrikePerk implements PerkType {
    /**
     * Without an ID constant, the id string is only reachable by calling id().
     */
    @Override public String id() { return "theosis:precise_strike"; }
    @Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.TRIDENT); }
    @Override public Rarity defaultMinRarity() { return Rarity.COMMON; }
    @Override public int defaultMaxLevel() { return 1; }
    @Override public int defaultWeight() { return 8; }
}
