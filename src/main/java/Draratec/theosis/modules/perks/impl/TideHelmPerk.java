/*
 * Defines the Tide Helm expedition perk by passing its id, the TRIDENT category, UNCOMMON rarity
 * and the value 1 to ExpeditionPerk, which supplies every method.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class TideHelmPerk extends ExpeditionPerk {
    public static final String ID = "theosis:tide_helm";

    public TideHelmPerk() {
        super(ID, ItemCategory.TRIDENT, Rarity.UNCOMMON, 1);
    }
}
