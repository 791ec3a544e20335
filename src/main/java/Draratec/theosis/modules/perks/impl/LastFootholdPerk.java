/*
 * Declares a boots expedition perk by passing its ID, BOOTS, MYTHIC and the value 1 to
 * ExpeditionPerk, which supplies everything else.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

/**
 * Boots expedition perk.
 *
 * <p>Key: {@code theosis:last_foothold}
 */
public final class LastFootholdPerk extends ExpeditionPerk {

    public static final String ID = "theosis:last_foothold";

    public LastFootholdPerk() {
        super(ID, ItemCategory.BOOTS, Rarity.MYTHIC, 1);
    }
}
