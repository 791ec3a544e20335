/*
 * Declares a single-level leggings perk, "theosis:swift_leggings", with a COMMON rarity floor and
 * weight 9.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class SwiftLeggingsPerk implements PerkType {

    /**
     * Public, so other code can name this perk without an instance; id() returns the same string.
     */
    public static final String ID = "theosis:swift_leggings";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        // LEGGINGS is the only category, so other armour slots are not in this set.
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
        return 9;
    }
}
