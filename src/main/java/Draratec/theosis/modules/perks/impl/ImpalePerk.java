/*
 * Describes the theosis:impale perk type with constants: tridents only, RARE minimum rarity, level
 * cap 1 and weight 6.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/**
 * Impale — trident perk.
 */
public final class ImpalePerk implements PerkType {
    @Override
    public String id() { return "theosis:impale"; }

    @Override
    public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.TRIDENT); }

    @Override
    public Rarity defaultMinRarity() { return Rarity.RARE; }

    @Override
    public int defaultMaxLevel() { return 1; }

    /**
     * Weight 6 is lower than the 8 used by the COMMON and UNCOMMON trident perks HuntersMarkPerk
     * and HarpoonTugPerk.
     */
    @Override
    public int defaultWeight() { return 6; }
}
