/*
 * Defines a crossbow perk, "theosis:snare_bolt", whose defaults are an UNCOMMON rarity floor,
 * three levels and weight 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class SnareBoltPerk implements PerkType {

    /**
     * Shared identifier: id() returns this constant, so both always give the same string.
     */
    public static final String ID = "theosis:snare_bolt";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.CROSSBOW);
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
