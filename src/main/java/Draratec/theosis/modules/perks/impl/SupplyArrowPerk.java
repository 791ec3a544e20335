/*
 * Registers a bow expedition perk by passing ExpeditionPerk its ID, the BOW category, UNCOMMON
 * rarity and the value 1.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class SupplyArrowPerk extends ExpeditionPerk {
    public static final String ID = "theosis:supply_arrow";

    public SupplyArrowPerk() {
        super(ID, ItemCategory.BOW, Rarity.UNCOMMON, 1);
    }
}
