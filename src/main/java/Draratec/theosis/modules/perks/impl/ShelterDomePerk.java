/*
 * Defines a shield perk with the highest floor among these perks, MYTHIC, together with one level
 * and weight 2.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class ShelterDomePerk implements PerkType {

    public static final String ID = "theosis:shelter_dome";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        // SHIELD is its only category, and the set is newly built on every call.
        return EnumSet.of(ItemCategory.SHIELD);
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
        // Weight 2 is the lowest weight among the perks here that declare one.
        return 2;
    }
}
