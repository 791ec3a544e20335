/*
 * Declares a bundle perk by handing its id, the BUNDLE category, COMMON rarity and the number 1 to
 * the ExpeditionPerk constructor.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class OrderedUnloadingPerk extends ExpeditionPerk {

    public static final String ID = "theosis:ordered_unloading";

    public OrderedUnloadingPerk() {
        super(ID, ItemCategory.BUNDLE, Rarity.COMMON, 1);
    }
}
