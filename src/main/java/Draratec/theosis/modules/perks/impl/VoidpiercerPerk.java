/*
 * Describes a polearm perk with MYTHIC minimum rarity, one level and default weight 2, given
 * through PerkType's default-value hooks.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class VoidpiercerPerk implements PerkType {
    /**
     * Public constant so other code can refer to this perk without repeating the id string.
     */
    public static final String ID = "theosis:voidpiercer";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.POLEARM);
    }

    @Override
    public Rarity defaultMinRarity() {
        return Rarity.MYTHIC;
    }

    @Override
    public int defaultMaxLevel() {
        return 1;
    }

    @Override
    public int defaultWeight() {
        return 2;
    }
}
