/*
 * Defines a shears perk, "theosis:string_weaver", with a COMMON rarity floor, three levels and
 * weight 8 as its defaults.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class StringWeaverPerk implements PerkType {

    public static final String ID = "theosis:string_weaver";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        // SHEARS is the only category returned, in a set rebuilt on every call.
        return EnumSet.of(ItemCategory.SHEARS);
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
