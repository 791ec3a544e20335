/*
 * Defines a bow perk, "theosis:splitshot", with an UNCOMMON rarity floor, three levels and weight
 * 8 as its defaults.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class SplitshotPerk implements PerkType {

    public static final String ID = "theosis:splitshot";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        // BOW is the only category, and CROSSBOW is not included.
        return EnumSet.of(ItemCategory.BOW);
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
