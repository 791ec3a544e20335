/*
 * Defines a trident perk with fixed defaults: COMMON minimum rarity, a single level and weight 9.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/**
 * Trident perk.
 *
 * <p>Key: {@code theosis:mark_prey}
 */
public final class MarkPreyPerk implements PerkType {

    @Override
    public String id() {
        // The key is an inline literal with no public constant, so other uses must repeat it
        // exactly.
        return "theosis:mark_prey";
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.TRIDENT);
    }

    @Override
    public Rarity defaultMinRarity() {
        return Rarity.COMMON;
    }

    @Override
    public int defaultMaxLevel() {
        return 1;
    }

    @Override
    public int defaultWeight() {
        return 9;
    }
}
