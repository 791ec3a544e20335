/*
 * Declares the fuse delayer perk as an ExpeditionPerk bound to maces, with UNCOMMON rarity and the
 * value 1.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class FuseDelayerPerk extends ExpeditionPerk {
    public static final String ID = "theosis:fuse_delayer";

    public FuseDelayerPerk() {
        super(ID, ItemCategory.MACE, Rarity.UNCOMMON, 1);
    }
}
