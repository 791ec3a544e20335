/*
 * Declares the furnace heat perk for flint and steel and supplies only the PerkType default hooks
 * for rarity, level and weight.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class FurnaceHeatPerk implements PerkType {
    public static final String ID = "theosis:furnace_heat";

    @Override public String id() { return ID; }

    @Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.FLINT_AND_STEEL); }

    /**
     * The default hooks give minimum rarity UNCOMMON, up to 3 levels and a weight of 8; no config
     * is read in this class.
     */
    @Override public Rarity defaultMinRarity() { return Rarity.UNCOMMON; }

    @Override public int defaultMaxLevel() { return 3; }

    @Override public int defaultWeight() { return 8; }
}
