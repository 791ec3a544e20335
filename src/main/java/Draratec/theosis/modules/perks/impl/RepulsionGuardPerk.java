/*
 * Declares a shield perk, "theosis:repulsion_guard", which gives the PerkType contract a RARE
 * rarity floor, three levels and weight 8 as its defaults.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class RepulsionGuardPerk implements PerkType {

    public static final String ID = "theosis:repulsion_guard";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        // Each call builds a new EnumSet, so a caller that changes the returned set does not
        // change later results.
        return EnumSet.of(ItemCategory.SHIELD);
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
