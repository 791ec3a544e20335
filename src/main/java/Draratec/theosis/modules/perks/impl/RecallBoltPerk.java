/*
 * Describes a crossbow-only perk, theosis:recall_bolt, with fixed defaults: minimum rarity MYTHIC,
 * maximum level 1 and weight 2.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class RecallBoltPerk implements PerkType {

    public static final String ID = "theosis:recall_bolt";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        // A fresh single-element set is built on each call, so changes by a caller do not carry
        // over.
        return EnumSet.of(ItemCategory.CROSSBOW);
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
        return 2;
    }
}
