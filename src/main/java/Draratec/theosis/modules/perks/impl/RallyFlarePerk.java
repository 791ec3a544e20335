/*
 * Declares a flint and steel perk by handing its id, the FLINT_AND_STEEL category, COMMON rarity
 * and the number 1 to the ExpeditionPerk constructor.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class RallyFlarePerk extends ExpeditionPerk {

    public static final String ID = "theosis:rally_flare";

    public RallyFlarePerk() {
        super(ID, ItemCategory.FLINT_AND_STEEL, Rarity.COMMON, 1);
    }
}
