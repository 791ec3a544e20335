/*
 * Declares a polearm perk, "theosis:storm_javelin", whose defaults are a RARE rarity floor, three
 * levels and weight 4.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class StormJavelinPerk implements PerkType {

    public static final String ID = "theosis:storm_javelin";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        // POLEARM is the only category, so tridents are not covered by this set.
        return EnumSet.of(ItemCategory.POLEARM);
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
        return 4;
    }
}
