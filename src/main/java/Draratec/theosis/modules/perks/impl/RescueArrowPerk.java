/*
 * Registers a bow expedition perk by passing ExpeditionPerk its ID, the BOW category, UNCOMMON
 * rarity and the value 1.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class RescueArrowPerk extends ExpeditionPerk {
    public static final String ID = "theosis:rescue_arrow";

    public RescueArrowPerk() {
        super(ID, ItemCategory.BOW, Rarity.UNCOMMON, 1);
    }
}
