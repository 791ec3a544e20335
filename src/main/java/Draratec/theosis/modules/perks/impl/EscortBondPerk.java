/*
 * Declares the escort bond perk as an ExpeditionPerk bound to shields, with EPIC rarity and the
 * value 1.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class EscortBondPerk extends ExpeditionPerk {
    public static final String ID = "theosis:escort_bond";

    public EscortBondPerk() {
        super(ID, ItemCategory.SHIELD, Rarity.EPIC, 1);
    }
}
