/*
 * Declares a boots perk whose registered id is theosis:windstep, and supplies only the default
 * rarity, level and weight hooks.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class FeatherTreadPerk implements PerkType {
    /**
     * This class has no ID constant, so lookups must use this literal string.
     */
    @Override public String id() { return "theosis:windstep"; }

    @Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.BOOTS); }

    @Override public Rarity defaultMinRarity() { return Rarity.COMMON; }

    @Override public int defaultMaxLevel() { return 1; }

    @Override public int defaultWeight() { return 8; }
}
