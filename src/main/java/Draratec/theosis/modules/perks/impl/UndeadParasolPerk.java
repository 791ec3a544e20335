/*
 * Defines the Undead Parasol expedition perk by passing its id, the SHIELD category, UNCOMMON
 * rarity and the value 1 to ExpeditionPerk, which supplies every method.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class UndeadParasolPerk extends ExpeditionPerk {
    public static final String ID = "theosis:undead_parasol";

    public UndeadParasolPerk() {
        super(ID, ItemCategory.SHIELD, Rarity.UNCOMMON, 1);
    }
}
