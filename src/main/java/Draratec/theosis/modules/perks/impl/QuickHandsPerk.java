/*
 * Describes a shovel-only perk, theosis:quick_hands, with fixed defaults: minimum rarity COMMON,
 * maximum level 1 and weight 9.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class QuickHandsPerk implements PerkType {

    public static final String ID = "theosis:quick_hands";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        // A fresh set is returned each call, so callers can change it without affecting later
        // results.
        return EnumSet.of(ItemCategory.SHOVEL);
    }

    @Override
    public Rarity defaultMinRarity() {
        return Rarity.COMMON;
    }

    @Override
    public int defaultMaxLevel() {
        return 1;
    }

    @Override
    public int defaultWeight() {
        return 9;
    }
}
