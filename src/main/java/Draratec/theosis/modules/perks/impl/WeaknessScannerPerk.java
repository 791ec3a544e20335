/*
 * Describes a spyglass perk with COMMON minimum rarity, up to 3 levels and default weight 8, given
 * through PerkType's default-value hooks.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class WeaknessScannerPerk implements PerkType {
    /**
     * Public constant so other code can refer to this perk without repeating the id string.
     */
    public static final String ID = "theosis:weakness_scanner";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.SPYGLASS);
    }

    @Override
    public Rarity defaultMinRarity() {
        return Rarity.COMMON;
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
