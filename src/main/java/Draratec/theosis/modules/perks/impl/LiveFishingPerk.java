/*
 * Declares a fishing-rod expedition perk by passing its ID, FISHING_ROD, COMMON and the value 1 to
 * ExpeditionPerk, which supplies everything else.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

/**
 * Fishing rod expedition perk.
 *
 * <p>Key: {@code theosis:live_fishing}
 */
public final class LiveFishingPerk extends ExpeditionPerk {

    public static final String ID = "theosis:live_fishing";

    public LiveFishingPerk() {
        super(ID, ItemCategory.FISHING_ROD, Rarity.COMMON, 1);
    }
}
