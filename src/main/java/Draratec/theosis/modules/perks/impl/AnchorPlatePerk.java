/*
 * A chestplate-only perk with minimum rarity UNCOMMON, one level and default weight 7. It never
 * reaches COMMON rolls, because candidates must meet their minimum rarity.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class AnchorPlatePerk implements PerkType {
    @Override public String id() { return "theosis:anchor_plate"; }
    @Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.CHESTPLATE); }
    @Override public Rarity defaultMinRarity() { return Rarity.UNCOMMON; }
    @Override public int defaultMaxLevel() { return 1; }
    @Override public int defaultWeight() { return 7; }
}
