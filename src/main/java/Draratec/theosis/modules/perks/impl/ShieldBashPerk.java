/*
 * Declares a single-level shield perk, "theosis:shield_bash", with an UNCOMMON rarity floor and
 * weight 8.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class ShieldBashPerk implements PerkType {

    /**
     * Public, so callers can refer to the perk's identifier without creating an instance; id()
     * returns it.
     */
    public static final String ID = "theosis:shield_bash";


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
        return Rarity.UNCOMMON;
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
