/*
 * Defines the Water Sounding expedition perk by passing its id, the FISHING_ROD category, COMMON
 * rarity and the value 1 to ExpeditionPerk, which supplies every method.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class WaterSoundingPerk extends ExpeditionPerk {
    public static final String ID = "theosis:water_sounding";

    public WaterSoundingPerk() {
        super(ID, ItemCategory.FISHING_ROD, Rarity.COMMON, 1);
    }
}
