/*
 * Declares a wolf armor perk by handing its id, the WOLF_ARMOR category, COMMON rarity and the
 * number 1 to the ExpeditionPerk constructor.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class PackDisciplinePerk extends ExpeditionPerk {

    public static final String ID = "theosis:pack_discipline";

    public PackDisciplinePerk() {
        super(ID, ItemCategory.WOLF_ARMOR, Rarity.COMMON, 1);
    }
}
