/*
 * Declares a brush perk by handing its id, the BRUSH category, EPIC rarity and the number 1 to the
 * ExpeditionPerk constructor.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class RelicConservationPerk extends ExpeditionPerk {

    public static final String ID = "theosis:relic_conservation";

    public RelicConservationPerk() {
        super(ID, ItemCategory.BRUSH, Rarity.EPIC, 1);
    }
}
