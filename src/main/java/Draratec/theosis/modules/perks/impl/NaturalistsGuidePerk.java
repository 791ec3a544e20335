/*
 * Declares a spyglass perk by handing its id, the SPYGLASS category, COMMON rarity and the number
 * 1 to the ExpeditionPerk constructor.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class NaturalistsGuidePerk extends ExpeditionPerk {

    public static final String ID = "theosis:naturalists_guide";

    public NaturalistsGuidePerk() {
        super(ID, ItemCategory.SPYGLASS, Rarity.COMMON, 1);
    }
}
