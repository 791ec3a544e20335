/*
 * Describes a mace-only perk, theosis:overheat, through fixed defaults: minimum rarity RARE,
 * maximum level 1 and weight 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class OverheatPerk implements PerkType {
    public static final String ID = "theosis:overheat";

    @Override public String id() { return ID; }
    /**
     * EnumSet.of builds a new set on each call, so a caller that changes it does not alter later
     * results.
     */
    @Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.MACE); }
    @Override public Rarity defaultMinRarity() { return Rarity.RARE; }
    @Override public int defaultMaxLevel() { return 1; }
    @Override public int defaultWeight() { return 8; }
}
