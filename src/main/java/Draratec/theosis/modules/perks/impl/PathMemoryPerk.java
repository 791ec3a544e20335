/*
 * Declares a helmet perk by handing its id, the HELMET category, COMMON rarity and the number 1 to
 * the ExpeditionPerk constructor.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class PathMemoryPerk extends ExpeditionPerk {

    public static final String ID = "theosis:path_memory";

    public PathMemoryPerk() {
        super(ID, ItemCategory.HELMET, Rarity.COMMON, 1);
    }
}
