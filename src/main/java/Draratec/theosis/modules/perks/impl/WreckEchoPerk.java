/*
 * Defines the Wreck Echo expedition perk by passing its id, the FISHING_ROD category, EPIC rarity
 * and the value 1 to ExpeditionPerk, which supplies every method.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class WreckEchoPerk extends ExpeditionPerk {
    public static final String ID = "theosis:wreck_echo";

    public WreckEchoPerk() {
        super(ID, ItemCategory.FISHING_ROD, Rarity.EPIC, 1);
    }
}
