/*
 * Describes the theosis:keep_distance perk type with constants: tridents only, COMMON minimum
 * rarity and a cap of level 1.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/**
 * Keep Distance — trident perk.
 */
public final class KeepDistancePerk implements PerkType {
    @Override
    public String id() {
        return "theosis:keep_distance";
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

    /**
     * Weight 9 is the highest value any perk type here returns, one above the usual 8.
     */
    @Override
    public int defaultWeight() {
        return 9;
    }
}
