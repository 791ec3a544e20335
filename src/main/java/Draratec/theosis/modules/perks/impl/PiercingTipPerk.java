/*
 * Describes a trident perk, theosis:piercing_tip, with default minimum rarity UNCOMMON, default
 * maximum level 1 and weight 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class PiercingTipPerk implements PerkType {
    /**
     * No ID constant exists for this perk, so the id string is only available through id().
     */
    @Override public String id() { return "theosis:piercing_tip"; }
    @Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.TRIDENT); }
    @Override public Rarity defaultMinRarity() { return Rarity.UNCOMMON; }
    @Override public int defaultMaxLevel() { return 1; }
    @Override public int defaultWeight() { return 8; }
}
