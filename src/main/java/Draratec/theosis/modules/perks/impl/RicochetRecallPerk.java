/*
 * Defines a trident-only perk whose defaults are an UNCOMMON rarity floor, a single level and
 * weight 7.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class RicochetRecallPerk implements PerkType {

    @Override
    public String id() {
        // The identifier lives only in this literal, so any rename must be made here.
        return "theosis:ricochet_recall";
    }

    @Override
    public Set<ItemCategory> categories() {
        // TRIDENT is the only category in the set, which is rebuilt on every call.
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
        return 7;
    }
}
