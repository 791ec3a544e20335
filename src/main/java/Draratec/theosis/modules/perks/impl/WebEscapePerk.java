/*
 * Defines the Web Escape expedition perk by passing its id, the LEGGINGS category, UNCOMMON rarity
 * and the value 1 to ExpeditionPerk, which supplies every method.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class WebEscapePerk extends ExpeditionPerk {
    public static final String ID = "theosis:web_escape";

    public WebEscapePerk() {
        super(ID, ItemCategory.LEGGINGS, Rarity.UNCOMMON, 1);
    }
}
