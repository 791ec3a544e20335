/*
 * Defines a flint-and-steel perk that answers the PerkType queries with fixed values: the ID
 * constant, one category, UNCOMMON as minimum rarity, a level cap of 3 and weight 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/**
 * <b>Kinetic Spark</b> perk (flint and steel).
 *
 * <p>Key: {@code theosis:kinetic_spark}
 */
public final class KineticSparkPerk implements PerkType {

    public static final String ID = "theosis:kinetic_spark";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        // EnumSet.of builds a new set on each call, so a caller changing the result does not
        // change later results.
        return EnumSet.of(ItemCategory.FLINT_AND_STEEL);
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
