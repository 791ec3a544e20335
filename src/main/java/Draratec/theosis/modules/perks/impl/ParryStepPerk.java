/*
 * Describes a trident perk, theosis:parry_step, with default minimum rarity UNCOMMON, default
 * maximum level 1 and weight 7.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class ParryStepPerk implements PerkType {
    /**
     * There is no ID constant here, so the id string is only reachable by calling id().
     */
    @Override public String id() { return "theosis:parry_step"; }
    @Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.TRIDENT); }
    @Override public Rarity defaultMinRarity() { return Rarity.UNCOMMON; }
    @Override public int defaultMaxLevel() { return 1; }
    @Override public int defaultWeight() { return 7; }
}
