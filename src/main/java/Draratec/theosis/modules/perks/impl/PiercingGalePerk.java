/*
 * Describes a polearm perk, theosis:piercing_gale, with fixed defaults: minimum rarity COMMON,
 * maximum level 3 and weight 9.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class PiercingGalePerk implements PerkType {

    public static final String ID = "theosis:piercing_gale";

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
        return Rarity.COMMON;
    }

    @Override
    public int defaultMaxLevel() {
        return 3;
    }

    @Override
    public int defaultWeight() {
        // 9 is the highest default weight among the perks in this package, shared only with
        // QuickHandsPerk.
        return 9;
    }
}
