/*
 * Declares a perk that covers twelve categories (four armour pieces, five melee weapons and tools,
 * three ranged weapons) with an UNCOMMON floor, one level and weight 6, and that overrides
 * enabledByDefault to return true.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class SoulboundPerk implements PerkType {

    public static final String ID = "theosis:soulbound";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        // Shields, maces, shears and animal armour are not in this set, so the perk is not listed
        // for them; a new set is built on each call.
        return EnumSet.of(
                ItemCategory.HELMET, ItemCategory.CHESTPLATE, ItemCategory.LEGGINGS, ItemCategory.BOOTS,
                ItemCategory.SWORD, ItemCategory.AXE, ItemCategory.PICKAXE, ItemCategory.SHOVEL, ItemCategory.HOE,
                ItemCategory.BOW, ItemCategory.CROSSBOW, ItemCategory.TRIDENT
        );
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
        return 6;
    }

    @Override
    public boolean enabledByDefault() {
        return true;
    }
}
