/*
 * Describes a perk for pickaxes, shovels and axes, with an UNCOMMON floor, one level and weight 8
 * as its PerkType defaults.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class RhythmMinerPerk implements PerkType {

    @Override
    public String id() {
        // There is no ID constant, so this literal is the only place the identifier is spelled
        // out.
        return "theosis:rhythm_miner";
    }

    @Override
    public Set<ItemCategory> categories() {
        // Returns a new three-member set on each call, and HOE is not one of the members.
        return EnumSet.of(ItemCategory.PICKAXE, ItemCategory.SHOVEL, ItemCategory.AXE);
    }

    @Override
    public Rarity defaultMinRarity() {
        return Rarity.UNCOMMON;
    }

    @Override
    public int defaultMaxLevel() {
        return 1;
    }

    @Override
    public int defaultWeight() {
        return 8;
    }
}
