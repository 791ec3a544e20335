/*
 * Declares the fire ward perk for both chestplates and leggings through the default hooks, and
 * marks it enabled by default.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class FireWardPerk implements PerkType {
    public static final String ID = "theosis:fire_ward";

    @Override public String id() { return ID; }

    /**
     * Both categories are in one EnumSet, so this one perk can be assigned to either armor piece.
     */
    @Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.CHESTPLATE, ItemCategory.LEGGINGS); }

    /**
     * The default hooks give minimum rarity UNCOMMON, up to 3 levels and a weight of 8.
     */
    @Override public Rarity defaultMinRarity() { return Rarity.UNCOMMON; }

    @Override public int defaultMaxLevel() { return 3; }

    @Override public int defaultWeight() { return 8; }

    @Override public boolean enabledByDefault() { return true; }
}
