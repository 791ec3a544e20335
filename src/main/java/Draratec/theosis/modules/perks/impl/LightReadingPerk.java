/*
 * Declares a spyglass expedition perk by passing its ID, SPYGLASS, COMMON and the value 1 to
 * ExpeditionPerk, which does the rest.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

/**
 * Spyglass expedition perk.
 *
 * <p>Key: {@code theosis:light_reading}
 */
public final class LightReadingPerk extends ExpeditionPerk {

    public static final String ID = "theosis:light_reading";

    public LightReadingPerk() {
        super(ID, ItemCategory.SPYGLASS, Rarity.COMMON, 1);
    }
}
