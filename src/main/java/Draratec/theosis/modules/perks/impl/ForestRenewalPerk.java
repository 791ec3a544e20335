/*
 * Declares the forest renewal perk as an ExpeditionPerk bound to axes, with COMMON rarity and the
 * value 1.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class ForestRenewalPerk extends ExpeditionPerk {
    public static final String ID = "theosis:forest_renewal";

    public ForestRenewalPerk() {
        super(ID, ItemCategory.AXE, Rarity.COMMON, 1);
    }
}
