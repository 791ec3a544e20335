/*
 * Describes a shears-only perk, theosis:precision_silk, with fixed defaults: minimum rarity
 * MYTHIC, maximum level 1 and weight 2.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class PrecisionSilkPerk implements PerkType {

    public static final String ID = "theosis:precision_silk";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.SHEARS);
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
        // This 2 is the lowest default weight in the package, shared only with RecallBoltPerk, the
        // other MYTHIC perk.
        return 2;
    }
}
