/*
 * Describes a shield perk, theosis:reflect_projectiles, with fixed defaults: minimum rarity
 * COMMON, maximum level 1 and weight 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class ReflectProjectilesPerk implements PerkType {

    public static final String ID = "theosis:reflect_projectiles";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        // EnumSet.of builds a new set on each call, so modifying the result does not affect later
        // calls.
        return EnumSet.of(ItemCategory.SHIELD);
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
