/*
 * Declares the expedition caravan perk as an ExpeditionPerk bound to horse armor, with EPIC rarity
 * and the value 1.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class ExpeditionCaravanPerk extends ExpeditionPerk {
    public static final String ID = "theosis:expedition_caravan";

    public ExpeditionCaravanPerk() {
        super(ID, ItemCategory.HORSE_ARMOR, Rarity.EPIC, 1);
    }
}
