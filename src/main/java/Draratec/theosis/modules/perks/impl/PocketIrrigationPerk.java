/*
 * Declares a hoe perk by handing its id, the HOE category, UNCOMMON rarity and the number 1 to the
 * ExpeditionPerk constructor.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class PocketIrrigationPerk extends ExpeditionPerk {

    public static final String ID = "theosis:pocket_irrigation";

    public PocketIrrigationPerk() {
        super(ID, ItemCategory.HOE, Rarity.UNCOMMON, 1);
    }
}
