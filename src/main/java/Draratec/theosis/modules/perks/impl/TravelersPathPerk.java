/*
 * Defines the Traveler's Path expedition perk by passing its id, the SHOVEL category, COMMON
 * rarity and the value 1 to ExpeditionPerk, which supplies every method.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class TravelersPathPerk extends ExpeditionPerk {
    public static final String ID = "theosis:travelers_path";

    public TravelersPathPerk() {
        super(ID, ItemCategory.SHOVEL, Rarity.COMMON, 1);
    }
}
