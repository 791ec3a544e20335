/*
 * Defines the Wandering Forge expedition perk by passing its id, the FLINT_AND_STEEL category,
 * MYTHIC rarity and the value 1 to ExpeditionPerk, which supplies every method.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class WanderingForgePerk extends ExpeditionPerk {
    public static final String ID = "theosis:wandering_forge";

    public WanderingForgePerk() {
        super(ID, ItemCategory.FLINT_AND_STEEL, Rarity.MYTHIC, 1);
    }
}
