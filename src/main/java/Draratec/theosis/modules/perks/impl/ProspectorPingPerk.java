/*
 * Describes a perk, theosis:prospector_ping, for pickaxes, shovels and axes, with default minimum
 * rarity UNCOMMON, maximum level 1 and weight 7.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class ProspectorPingPerk implements PerkType {
    @Override public String id() { return "theosis:prospector_ping"; }
    @Override public Set<ItemCategory> categories() {
        // The only perk in this package with more than one category; a new three-element set is
        // built on each call.
        return EnumSet.of(ItemCategory.PICKAXE, ItemCategory.SHOVEL, ItemCategory.AXE);
    }
    @Override public Rarity defaultMinRarity() { return Rarity.UNCOMMON; }
    @Override public int defaultMaxLevel() { return 1; }
    @Override public int defaultWeight() { return 7; }
}
