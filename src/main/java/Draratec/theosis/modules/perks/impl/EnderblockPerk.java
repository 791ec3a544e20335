/*
 * Declares the enderblock perk for leggings and supplies only the PerkType default hooks for
 * rarity, level and weight.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class EnderblockPerk implements PerkType {
    public static final String ID = "theosis:enderblock";

    @Override public String id() { return ID; }

    @Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.LEGGINGS); }

    /**
     * The default hooks give minimum rarity UNCOMMON, a maximum level of 1 and a weight of 8; no
     * ConfigService is read in this class.
     */
    @Override public Rarity defaultMinRarity() { return Rarity.UNCOMMON; }

    @Override public int defaultMaxLevel() { return 1; }

    @Override public int defaultWeight() { return 8; }
}
