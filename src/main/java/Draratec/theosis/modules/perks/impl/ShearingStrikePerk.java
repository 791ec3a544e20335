/*
 * Declares a shears perk, "theosis:shearing_strike", whose defaults are an UNCOMMON rarity floor,
 * three levels and weight 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class ShearingStrikePerk implements PerkType {

    public static final String ID = "theosis:shearing_strike";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        // Builds a fresh single-member EnumSet on every call, so changes a caller makes to it do
        // not persist.
        return EnumSet.of(ItemCategory.SHEARS);
    }

    @Override
    public Rarity defaultMinRarity() {
        return Rarity.UNCOMMON;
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
