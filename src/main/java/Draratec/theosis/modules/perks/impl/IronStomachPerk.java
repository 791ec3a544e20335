/*
 * Describes the theosis:iron_stomach perk type with fixed values: helmets only, COMMON minimum
 * rarity, level cap 1 and weight 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/** Iron Stomach — Helmets only. */
public final class IronStomachPerk implements PerkType {
    /**
     * Public so other code can name this perk by id without copying the string.
     */
    public static final String ID = "theosis:iron_stomach";

    @Override public String id() { return ID; }
    @Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.HELMET); }
    @Override public Rarity defaultMinRarity() { return Rarity.COMMON; }
    @Override public int defaultMaxLevel() { return 1; }
    @Override public int defaultWeight() { return 8; }
}
