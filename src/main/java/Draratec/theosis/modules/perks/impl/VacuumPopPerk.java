/*
 * Describes a perk for pickaxes, shovels and axes with COMMON minimum rarity, one level and
 * default weight 10, through PerkType's default-value hooks.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class VacuumPopPerk implements PerkType {
    @Override
    public String id() {
        // No ID constant exists here, so code elsewhere must repeat this literal to refer to the
        // perk.
        return "theosis:vacuum_pop";
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.PICKAXE, ItemCategory.SHOVEL, ItemCategory.AXE);
    }

    @Override
    public Rarity defaultMinRarity() {
        return Rarity.COMMON;
    }

    @Override
    public int defaultMaxLevel() {
        return 1;
    }

    @Override
    public int defaultWeight() {
        return 10;
    }
}
