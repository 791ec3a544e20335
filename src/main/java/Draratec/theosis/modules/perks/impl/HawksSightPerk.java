/*
 * Describes the theosis:hawks_sight perk type with fixed values: spyglasses only, MYTHIC minimum
 * rarity, level cap 1 and weight 2.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/** Hawk's Sight — Spyglass perk. */
public final class HawksSightPerk implements PerkType {
    /**
     * Public so the id can be referenced elsewhere without repeating the literal.
     */
    public static final String ID = "theosis:hawks_sight";
    @Override public String id() { return ID; }
    @Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.SPYGLASS); }
    @Override public Rarity defaultMinRarity() { return Rarity.MYTHIC; }
    @Override public int defaultMaxLevel() { return 1; }
    @Override public int defaultWeight() { return 2; }
}
