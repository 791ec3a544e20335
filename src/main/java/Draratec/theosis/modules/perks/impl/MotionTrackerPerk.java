/*
 * Defines a spyglass perk that answers the PerkType queries with fixed values: UNCOMMON minimum
 * rarity, up to level 3 and weight 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/**
 * <b>Motion Tracker</b> perk (spyglass).
 *
 * <p>Key: {@code theosis:motion_tracker}
 */
public final class MotionTrackerPerk implements PerkType {

    /**
     * Public so other code can match this perk by key without an instance; id() returns this same
     * string.
     */
    public static final String ID = "theosis:motion_tracker";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.SPYGLASS);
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
