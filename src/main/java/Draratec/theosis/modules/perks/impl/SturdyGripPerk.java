/*
 * Declares a single-level perk for the four tool categories, pickaxe, shovel, axe and hoe, with a
 * COMMON rarity floor and weight 9.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class SturdyGripPerk implements PerkType {

    public static final String ID = "theosis:sturdy_grip";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        // Unlike RhythmMinerPerk's set, this one also includes HOE; the set holds no weapon or
        // armour category.
        return EnumSet.of(
                ItemCategory.PICKAXE, ItemCategory.SHOVEL, ItemCategory.AXE, ItemCategory.HOE
        );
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
