/*
 * Defines a chestplate-only perk with fixed defaults: COMMON minimum rarity, a single level and
 * weight 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/**
 * Knockback Brace (Chestplate)
 *
 * Effective ID: theosis:knockback_brace
 */
public final class KnockbackBracePerk implements PerkType {

    @Override
    public String id() {
        // No ID constant exists here, so code that needs this key has to repeat the literal, and
        // the two must match exactly.
        return "theosis:knockback_brace";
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
        return 1;
    }

    @Override
    public int defaultWeight() {
        return 8;
    }
}
