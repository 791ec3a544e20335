/*
 * Declares the flame touch perk for pickaxes, shovels and axes through the default hooks, and
 * marks it enabled by default.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class FlameTouchPerk implements PerkType {
    public static final String ID = "theosis:flame_touch";

    @Override public String id() { return ID; }

    @Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.PICKAXE, ItemCategory.SHOVEL, ItemCategory.AXE); }

    /**
     * The default hooks give minimum rarity UNCOMMON, a single level and a weight of 7.
     */
    @Override public Rarity defaultMinRarity() { return Rarity.UNCOMMON; }

    @Override public int defaultMaxLevel() { return 1; }

    @Override public int defaultWeight() { return 7; }

    /**
     * Overrides the enabled-by-default hook to return true, as FireWardPerk does.
     */
    @Override public boolean enabledByDefault() { return true; }
}
