/*
 * Defines a helmet expedition perk by handing ExpeditionPerk its ID, the HELMET category, COMMON
 * rarity and the value 1.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class RestfulVigilPerk extends ExpeditionPerk {
    public static final String ID = "theosis:restful_vigil";

    public RestfulVigilPerk() {
        super(ID, ItemCategory.HELMET, Rarity.COMMON, 1);
    }
}
