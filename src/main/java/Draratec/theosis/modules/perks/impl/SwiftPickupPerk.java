/*
 * Defines a bundle perk, "theosis:swift_pickup", with a COMMON rarity floor, three levels and
 * weight 8 as its defaults.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class SwiftPickupPerk implements PerkType {

    public static final String ID = "theosis:swift_pickup";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        // BUNDLE is the only category, and a new set is built on every call.
        return EnumSet.of(ItemCategory.BUNDLE);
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
        return 8;
    }
}
