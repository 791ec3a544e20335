/*
 * Describes a polearm perk with RARE minimum rarity, up to 3 levels and default weight 5, given
 * through PerkType's default-value hooks.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class ThunderChargePerk implements PerkType {
    /**
     * The public constant lets other code refer to the perk without retyping the id string.
     */
    public static final String ID = "theosis:thunder_charge";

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
        return Rarity.RARE;
    }

    @Override
    public int defaultMaxLevel() {
        return 3;
    }

    @Override
    public int defaultWeight() {
        return 5;
    }
}
