/*
 * Defines a single-level boots perk whose defaults are an UNCOMMON rarity floor and weight 12.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class StepHighPerk implements PerkType {

    @Override
    public String id() {
        // With no ID constant in this class, this literal is the identifier's only definition.
        return "theosis:step_high";
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.BOOTS);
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
        // Weight 12 is the highest weight among the perks here that declare one.
        return 12;
    }
}
