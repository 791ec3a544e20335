/*
 * A shield perk passed to ExpeditionPerk with the SHIELD category, UNCOMMON and 1. The id literal
 * must stay equal to ID.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class ArrowCatcherPerk extends ExpeditionPerk {
    public static final String ID = "theosis:arrow_catcher";

    public ArrowCatcherPerk() {
        super("theosis:arrow_catcher", ItemCategory.SHIELD, Rarity.UNCOMMON, 1);
    }
}
