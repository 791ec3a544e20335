/*
 * Defines the theosis:gentle_soil expedition perk. It passes that id, the LEGGINGS category,
 * COMMON rarity and the number 1 to ExpeditionPerk.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

/** Gentle Soil — expedition perk on Leggings. */
public final class GentleSoilPerk extends ExpeditionPerk {
    public static final String ID = "theosis:gentle_soil";
    public GentleSoilPerk() {
        super(ID, ItemCategory.LEGGINGS, Rarity.COMMON, 1);
    }
}
