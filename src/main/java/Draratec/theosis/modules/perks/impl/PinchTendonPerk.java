/*
 * Describes a trident perk with default minimum rarity COMMON, default maximum level 1 and weight
 * 7.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class PinchTendonPerk implements PerkType {
    /**
     * The id returned is theosis:pressure_point, not a form of the class name, so anything looking
     * this perk up by id must use that string.
     */
    @Override public String id() { return "theosis:pressure_point"; }
    @Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.TRIDENT); }
    @Override public Rarity defaultMinRarity() { return Rarity.COMMON; }
    @Override public int defaultMaxLevel() { return 1; }
    @Override public int defaultWeight() { return 7; }
}
