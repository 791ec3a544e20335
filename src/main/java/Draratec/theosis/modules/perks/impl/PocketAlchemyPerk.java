/*
 * Declares a bundle perk by handing its id, the BUNDLE category, EPIC rarity and the number 1 to
 * the ExpeditionPerk constructor.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class PocketAlchemyPerk extends ExpeditionPerk {

    public static final String ID = "theosis:pocket_alchemy";

    public PocketAlchemyPerk() {
        super(ID, ItemCategory.BUNDLE, Rarity.EPIC, 1);
    }
}
