/*
 * Supplies PerkType defaults for a leggings perk: an UNCOMMON minimum rarity, one level and weight
 * 7.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class SecondWindPerk implements PerkType {

    public static final String ID = "theosis:second_wind";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        // Only LEGGINGS is listed, so helmets, chestplates and boots are not among this perk's
        // categories.
        return EnumSet.of(ItemCategory.LEGGINGS);
    }

    @Override
    public Rarity defaultMinRarity() {
        return Rarity.UNCOMMON;
    }

    @Override
    public int defaultMaxLevel() {
        return 1;
    }

    @Override
    public int defaultWeight() {
        return 7;
    }
}
