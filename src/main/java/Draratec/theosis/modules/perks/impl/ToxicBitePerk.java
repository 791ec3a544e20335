/*
 * Describes a wolf-armor perk with UNCOMMON minimum rarity, up to 3 levels and default weight 8,
 * given through PerkType's default-value hooks.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class ToxicBitePerk implements PerkType {
    /**
     * Public constant so other code can refer to this perk without repeating the id string.
     */
    public static final String ID = "theosis:toxic_bite";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.WOLF_ARMOR);
    }

    @Override
    public Rarity defaultMinRarity() {
        return Rarity.UNCOMMON;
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
