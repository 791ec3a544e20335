/*
 * Declares the expert composter perk as an ExpeditionPerk bound to hoes, with COMMON rarity and
 * the value 1.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class ExpertComposterPerk extends ExpeditionPerk {
    public static final String ID = "theosis:expert_composter";

    public ExpertComposterPerk() {
        super(ID, ItemCategory.HOE, Rarity.COMMON, 1);
    }
}
