/*
 * Defines the Tactical Exchange expedition perk by passing its id, the POLEARM category, MYTHIC
 * rarity and the value 1 to ExpeditionPerk, which supplies every method.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class TacticalExchangePerk extends ExpeditionPerk {
    public static final String ID = "theosis:tactical_exchange";

    public TacticalExchangePerk() {
        super(ID, ItemCategory.POLEARM, Rarity.MYTHIC, 1);
    }
}
