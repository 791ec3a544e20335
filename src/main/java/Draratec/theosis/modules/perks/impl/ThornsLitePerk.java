/*
 * Describes a chestplate perk with COMMON minimum rarity, up to 3 levels and default weight 10,
 * and marks it as enabled by default.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class ThornsLitePerk implements PerkType {
    public static final String ID = "theosis:thorns_lite";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public boolean enabledByDefault() {
        return true;
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.CHESTPLATE);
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
        return 10;
    }
}
