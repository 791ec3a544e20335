/*
 * Defines the Switch Bolt expedition perk by passing its id, the CROSSBOW category, UNCOMMON
 * rarity and the value 1 to ExpeditionPerk, which supplies every method.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class SwitchBoltPerk extends ExpeditionPerk {
    public static final String ID = "theosis:switch_bolt";

    public SwitchBoltPerk() {
        super(ID, ItemCategory.CROSSBOW, Rarity.UNCOMMON, 1);
    }
}
