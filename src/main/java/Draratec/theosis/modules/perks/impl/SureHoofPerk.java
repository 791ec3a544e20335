/*
 * Defines a horse armor expedition perk by giving ExpeditionPerk its ID, the HORSE_ARMOR category,
 * COMMON rarity and the value 1.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class SureHoofPerk extends ExpeditionPerk {
    public static final String ID = "theosis:sure_hoof";

    public SureHoofPerk() {
        super(ID, ItemCategory.HORSE_ARMOR, Rarity.COMMON, 1);
    }
}
