/*
 * Defines a mace perk whose defaults are a COMMON rarity floor, three levels and weight 7.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class SeismicSlamPerk implements PerkType {

    @Override
    public String id() {
        // No constant holds this ID, so the literal here is its single source.
        return "theosis:seismic_slam";
    }

    @Override
    public Set<ItemCategory> categories() {
        // MACE is the only category returned.
        return EnumSet.of(ItemCategory.MACE);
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
        return 7;
    }
}
