/*
 * Declares a hoe perk by handing its id, the HOE category, COMMON rarity and the number 3 to the
 * ExpeditionPerk constructor.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class OrderedSowingPerk extends ExpeditionPerk {

    public static final String ID = "theosis:ordered_sowing";

    public OrderedSowingPerk() {
        super(ID, ItemCategory.HOE, Rarity.COMMON, 3);
    }
}
