/*
 * Describes the theosis:herbal_ward perk type with constants: leggings only, COMMON minimum
 * rarity, level cap 1 and weight 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/** Herbal Ward — Leggings perk. */
public final class HerbalWardPerk implements PerkType {
    public static final String ID = "theosis:herbal_ward";
    @Override public String id() { return ID; }
    /**
     * LEGGINGS is also the category GentleSoilPerk passes to its expedition constructor.
     */
    @Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.LEGGINGS); }
    @Override public Rarity defaultMinRarity() { return Rarity.COMMON; }
    @Override public int defaultMaxLevel() { return 1; }
    @Override public int defaultWeight() { return 8; }
}
