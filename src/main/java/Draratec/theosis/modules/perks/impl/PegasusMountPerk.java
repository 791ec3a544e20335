/*
 * Describes a horse armor perk, theosis:pegasus_mount, with fixed defaults: minimum rarity EPIC,
 * maximum level 1 and weight 4.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class PegasusMountPerk implements PerkType {

    public static final String ID = "theosis:pegasus_mount";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.HORSE_ARMOR);
    }

    @Override
    public Rarity defaultMinRarity() {
        return Rarity.EPIC;
    }

    @Override
    public int defaultMaxLevel() {
        return 1;
    }

    @Override
    public int defaultWeight() {
        // Of the weights set in this package, only the value 2 used by the MYTHIC perks is lower
        // than this 4.
        return 4;
    }
}
