/*
 * Describes the theosis:hunters_mark perk type with fixed values: tridents only, COMMON minimum
 * rarity, level cap 1 and weight 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/**
 * Hunter's Mark — trident perk.
 */
public final class HuntersMarkPerk implements PerkType {
    /**
     * The id is written inline with no public constant, so it cannot be referenced through a field
     * of this class.
     */
    @Override
    public String id() { return "theosis:hunters_mark"; }

    @Override
    public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.TRIDENT); }

    @Override
    public Rarity defaultMinRarity() { return Rarity.COMMON; }

    @Override
    public int defaultMaxLevel() { return 1; }

    @Override
    public int defaultWeight() { return 8; }
}
