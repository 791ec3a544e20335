/*
 * Defines a shears perk with fixed defaults: COMMON minimum rarity, up to level 3 and weight 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/**
 * Shears perk.
 *
 * <p>Key: {@code theosis:lightweight_snipper}
 */
public final class LightweightSnipperPerk implements PerkType {

    /**
     * Public so other code can match this perk by key without an instance; id() returns this same
     * string.
     */
    public static final String ID = "theosis:lightweight_snipper";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.SHEARS);
    }

    @Override
    public Rarity defaultMinRarity() {
        return Rarity.COMMON;
    }

    @Override
    public int defaultMaxLevel() {
        return 3;
    }

    @Override
    public int defaultWeight() {
        return 8;
    }
}
