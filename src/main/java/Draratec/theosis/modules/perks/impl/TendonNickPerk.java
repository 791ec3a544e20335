/*
 * Describes a trident-only perk with COMMON minimum rarity, a single level and default weight 8,
 * given through PerkType's default-value hooks.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class TendonNickPerk implements PerkType {
    @Override
    public String id() {
        // The id is returned as a literal with no public constant, so any lookup elsewhere must
        // spell the same string.
        return "theosis:tendon_nick";
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.TRIDENT);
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
