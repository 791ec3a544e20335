/*
 * Defines a boots perk with fixed defaults: RARE minimum rarity, up to level 3 and weight 10.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/**
 * Boots perk: lava walk.
 *
 * <p>Key: {@code theosis:lava_walk}
 */
public final class LavaWalkPerk implements PerkType {

    @Override
    public String id() {
        // The key is written inline rather than held in a public constant, so any other use must
        // copy this exact string.
        return "theosis:lava_walk";
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.BOOTS);
    }

    @Override
    public Rarity defaultMinRarity() {
        return Rarity.RARE;
    }

    @Override
    public int defaultMaxLevel() {
        return 3;
    }

    @Override
    public int defaultWeight() {
        return 10;
    }
}
