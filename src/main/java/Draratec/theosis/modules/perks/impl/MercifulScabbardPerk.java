/*
 * Declares a sword expedition perk by passing its ID, SWORD, COMMON and the value 1 to
 * ExpeditionPerk, which provides all the behaviour.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

/**
 * Sword expedition perk.
 *
 * <p>Key: {@code theosis:merciful_scabbard}
 */
public final class MercifulScabbardPerk extends ExpeditionPerk {

    public static final String ID = "theosis:merciful_scabbard";

    public MercifulScabbardPerk() {
        super(ID, ItemCategory.SWORD, Rarity.COMMON, 1);
    }
}
