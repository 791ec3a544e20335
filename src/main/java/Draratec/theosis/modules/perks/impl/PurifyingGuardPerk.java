/*
 * Describes a shield perk, theosis:purifying_guard, with fixed defaults: minimum rarity UNCOMMON,
 * maximum level 3 and weight 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class PurifyingGuardPerk implements PerkType {

    public static final String ID = "theosis:purifying_guard";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.SHIELD);
    }

    @Override
    public Rarity defaultMinRarity() {
        // One step above ProvisionGuardPerk's COMMON, the other SHIELD perk with the same maximum
        // level and weight.
        return Rarity.UNCOMMON;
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
