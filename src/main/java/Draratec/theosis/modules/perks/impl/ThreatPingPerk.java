/*
 * Describes a chestplate perk with COMMON minimum rarity, one level and default weight 9, given
 * through PerkType's default-value hooks.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class ThreatPingPerk implements PerkType {
    @Override
    public String id() {
        // This perk has no ID constant, so code elsewhere has to repeat this exact string to refer
        // to it.
        return "theosis:threat_ping";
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
        return 9;
    }
}
