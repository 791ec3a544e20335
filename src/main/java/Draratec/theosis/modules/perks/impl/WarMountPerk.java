/*
 * Describes a horse-armor perk with RARE minimum rarity, one level and default weight 6, given
 * through PerkType's default-value hooks.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class WarMountPerk implements PerkType {
    /**
     * Public constant so other code can refer to this perk without repeating the id string.
     */
    public static final String ID = "theosis:war_mount";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.HORSE_ARMOR);
    }

    @Override
    public Rarity defaultMinRarity() {
        return Rarity.RARE;
    }

    @Override
    public int defaultMaxLevel() {
        return 1;
    }

    @Override
    public int defaultWeight() {
        return 6;
    }
}
