/*
 * Declares a pickaxe expedition perk by passing its ID, PICKAXE, EPIC and the value 1 to
 * ExpeditionPerk, which provides the behaviour.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

/**
 * Pickaxe expedition perk.
 *
 * <p>Key: {@code theosis:leak_seal}
 */
public final class LeakSealPerk extends ExpeditionPerk {

    public static final String ID = "theosis:leak_seal";

    public LeakSealPerk() {
        super(ID, ItemCategory.PICKAXE, Rarity.EPIC, 1);
    }
}
