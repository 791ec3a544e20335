/*
 * Registers a shears expedition perk by handing ExpeditionPerk its ID, the SHEARS category, COMMON
 * rarity and the value 1.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class SustainablePruningPerk extends ExpeditionPerk {
    public static final String ID = "theosis:sustainable_pruning";

    public SustainablePruningPerk() {
        super(ID, ItemCategory.SHEARS, Rarity.COMMON, 1);
    }
}
