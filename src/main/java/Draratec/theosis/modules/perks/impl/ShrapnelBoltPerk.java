/*
 * Defines a crossbow perk, "theosis:shrapnel_bolt", with a RARE rarity floor, three levels and
 * weight 8 as its defaults.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class ShrapnelBoltPerk implements PerkType {

    public static final String ID = "theosis:shrapnel_bolt";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        // CROSSBOW is the only category in the set, and each call returns a new EnumSet.
        return EnumSet.of(ItemCategory.CROSSBOW);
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
        return 8;
    }
}
