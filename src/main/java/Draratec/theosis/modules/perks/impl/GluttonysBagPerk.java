/*
 * Describes the theosis:gluttonys_bag perk type with constants. Bundles are its only category, it
 * needs UNCOMMON at least, and it goes up to level 3 with weight 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/** Gluttony’s Bag — perk on Bundles. */
public final class GluttonysBagPerk implements PerkType {
    /**
     * Public so other code can name this perk without copying the string; id() returns the same
     * value.
     */
    public static final String ID = "theosis:gluttonys_bag";
    @Override public String id() { return ID; }
    @Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.BUNDLE); }
    @Override public Rarity defaultMinRarity() { return Rarity.UNCOMMON; }
    @Override public int defaultMaxLevel() { return 3; }
    @Override public int defaultWeight() { return 8; }
}
