/*
 * Defines the theosis:ice_grip expedition perk. It passes that id, the BOOTS category, COMMON
 * rarity and the number 1 to ExpeditionPerk.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

/** Ice Grip — expedition perk on Boots. */
public final class IceGripPerk extends ExpeditionPerk {
    public static final String ID = "theosis:ice_grip";
    public IceGripPerk() {
        super(ID, ItemCategory.BOOTS, Rarity.COMMON, 1);
    }
}
