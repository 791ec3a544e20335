/*
 * Declares a pickaxe perk by handing its id, the PICKAXE category, COMMON rarity and the number 1
 * to the ExpeditionPerk constructor.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class PreciseChiselPerk extends ExpeditionPerk {

    public static final String ID = "theosis:precise_chisel";

    public PreciseChiselPerk() {
        super(ID, ItemCategory.PICKAXE, Rarity.COMMON, 1);
    }
}
