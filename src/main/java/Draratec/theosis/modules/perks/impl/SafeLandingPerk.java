/*
 * Declares a shield perk, "theosis:safe_landing", with a COMMON rarity floor, three levels and
 * weight 8 as its defaults.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class SafeLandingPerk implements PerkType {

    /**
     * Public, so other code can name this perk without an instance; id() returns this same string.
     */
    public static final String ID = "theosis:safe_landing";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.SHIELD);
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
