/*
 * Describes the theosis:grapple_bolt perk type. Every override returns a constant: crossbows only,
 * UNCOMMON minimum rarity, level cap 3 and weight 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/**
 * Grapple Bolt — perk on <b>crossbows</b>.
 */
public final class GrappleBoltPerk implements PerkType {
    public static final String ID = "theosis:grapple_bolt";

    @Override
    public String id() { return ID; }

    /**
     * EnumSet.of builds a new set on each call, so a caller that edits the returned set does not
     * change later results.
     */
    @Override
    public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.CROSSBOW); }

    @Override
    public Rarity defaultMinRarity() { return Rarity.UNCOMMON; }

    @Override
    public int defaultMaxLevel() { return 3; }

    @Override
    public int defaultWeight() { return 8; }
}
