/*
 * Defines a wolf-armor perk with fixed defaults: COMMON minimum rarity, up to level 3 and weight
 * 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/**
 * Wolf Armor perk.
 *
 * <p>Key: {@code theosis:loyal_sentry}
 */
public final class LoyalSentryPerk implements PerkType {

    public static final String ID = "theosis:loyal_sentry";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        // WOLF_ARMOR is the only category returned, so no other item category is named for this
        // perk.
        return EnumSet.of(ItemCategory.WOLF_ARMOR);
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
