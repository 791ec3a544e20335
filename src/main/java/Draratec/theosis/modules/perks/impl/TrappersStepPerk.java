/*
 * Defines the Trapper's Step expedition perk by passing its id, the BOOTS category, UNCOMMON
 * rarity and the value 1 to ExpeditionPerk, which supplies every method.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class TrappersStepPerk extends ExpeditionPerk {
    public static final String ID = "theosis:trappers_step";

    public TrappersStepPerk() {
        super(ID, ItemCategory.BOOTS, Rarity.UNCOMMON, 1);
    }
}
