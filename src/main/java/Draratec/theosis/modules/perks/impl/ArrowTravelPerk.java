/*
 * A bow-only perk from RARE upward, with up to three levels and default weight 8. The public ID
 * constant lets other code refer to it without a hard-coded string.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class ArrowTravelPerk implements PerkType {
    public static final String ID = "theosis:arrow_travel";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.BOW);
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
        return 8;
    }
}
