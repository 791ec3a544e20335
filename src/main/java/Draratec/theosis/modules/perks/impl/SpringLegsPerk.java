/*
 * Declares a single-level leggings perk, "theosis:spring_legs", with a COMMON rarity floor and
 * weight 10.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class SpringLegsPerk implements PerkType {

    public static final String ID = "theosis:spring_legs";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        // LEGGINGS is the sole category, and a new EnumSet is built each time this is called.
        return EnumSet.of(ItemCategory.LEGGINGS);
    }

    @Override
    public Rarity defaultMinRarity() {
        return Rarity.COMMON;
    }

    @Override
    public int defaultMaxLevel() {
        return 1;
    }

    @Override
    public int defaultWeight() {
        return 10;
    }
}
