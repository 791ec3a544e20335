/*
 * Defines a wolf armor expedition perk by giving ExpeditionPerk its ID, the WOLF_ARMOR category,
 * UNCOMMON rarity and the value 1.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class ReturnScentPerk extends ExpeditionPerk {
    public static final String ID = "theosis:return_scent";

    public ReturnScentPerk() {
        super(ID, ItemCategory.WOLF_ARMOR, Rarity.UNCOMMON, 1);
    }
}
