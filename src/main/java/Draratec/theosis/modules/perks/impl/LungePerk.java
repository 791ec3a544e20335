/*
 * Defines a trident perk with fixed defaults: UNCOMMON minimum rarity, a single level and weight
 * 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/**
 * <b>Lunge</b> perk for tridents.
 *
 * <p>Key: {@code theosis:lunge}
 */
public final class LungePerk implements PerkType {

    @Override
    public String id() {
        // The key is an inline literal with no public constant, so other uses must copy this exact
        // string.
        return "theosis:lunge";
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.TRIDENT);
    }

    @Override
    public Rarity defaultMinRarity() {
        return Rarity.UNCOMMON;
    }

    @Override
    public int defaultMaxLevel() {
        return 1;
    }

    @Override
    public int defaultWeight() {
        return 8;
    }
}
