/*
 * Defines a polearm perk with fixed defaults: MYTHIC minimum rarity, a single level and weight 3,
 * the lowest weight among these fixed-value perks.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/**
 * Polearm perk.
 *
 * <p>Key: {@code theosis:martial_whirlwind}
 */
public final class MartialWhirlwindPerk implements PerkType {

    /**
     * Public so other code can match this perk by key; id() returns this same string.
     */
    public static final String ID = "theosis:martial_whirlwind";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.POLEARM);
    }

    @Override
    public Rarity defaultMinRarity() {
        return Rarity.MYTHIC;
    }

    @Override
    public int defaultMaxLevel() {
        return 1;
    }

    @Override
    public int defaultWeight() {
        return 3;
    }
}
