/*
 * Defines a shield perk with fixed defaults: UNCOMMON minimum rarity, up to level 2 and weight 7.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/**
 * <b>Last Stand</b> perk (shield).
 *
 * <p>Key: {@code theosis:last_stand}
 */
public final class LastStandPerk implements PerkType {

    /**
     * Public so other code can refer to this perk's key without an instance; id() returns this
     * same string.
     */
    public static final String ID = "theosis:last_stand";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.SHIELD);
    }

    @Override
    public Rarity defaultMinRarity() {
        return Rarity.UNCOMMON;
    }

    @Override
    public int defaultMaxLevel() {
        // Two is the upper bound of levels this perk offers by default.
        return 2;
    }

    @Override
    public int defaultWeight() {
        return 7;
    }
}
