/*
 * Declares the feather weight perk for bundles and supplies only the PerkType default hooks for
 * rarity, level and weight.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class FeatherWeightPerk implements PerkType {
    public static final String ID = "theosis:feather_weight";

    @Override public String id() { return ID; }
    @Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.BUNDLE); }
    /**
     * The default hooks give minimum rarity COMMON, up to 3 levels and a weight of 8; no config is
     * read in this class.
     */
    @Override public Rarity defaultMinRarity() { return Rarity.COMMON; }
    @Override public int defaultMaxLevel() { return 3; }
    @Override public int defaultWeight() { return 8; }
}
