/*
 * Declares the endurance mount perk for horse armor and supplies only the PerkType default hooks
 * for rarity, level and weight.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class EnduranceMountPerk implements PerkType {
    public static final String ID = "theosis:endurance_mount";

    @Override public String id() { return ID; }

    @Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.HORSE_ARMOR); }

    /**
     * The default hooks give minimum rarity UNCOMMON, a maximum level of 1 and a weight of 7,
     * which is lower than the 8 most sibling perks use.
     */
    @Override public Rarity defaultMinRarity() { return Rarity.UNCOMMON; }

    @Override public int defaultMaxLevel() { return 1; }

    @Override public int defaultWeight() { return 7; }
}
