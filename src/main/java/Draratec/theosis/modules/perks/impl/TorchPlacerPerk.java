/*
 * Describes a perk for pickaxes, shovels and hoes with UNCOMMON minimum rarity, one level and
 * default weight 12, through PerkType's hooks.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class TorchPlacerPerk implements PerkType {
    @Override
    public String id() {
        return "theosis:torch_placer";
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.PICKAXE, ItemCategory.SHOVEL, ItemCategory.HOE);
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
        // Weight 12 is the highest default weight among the perks defined alongside this one.
        return 12;
    }
}
