/*
 * Declares the fireproof wrapping perk as an ExpeditionPerk bound to bundles, with UNCOMMON rarity
 * and the value 1.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class FireproofWrappingPerk extends ExpeditionPerk {
    public static final String ID = "theosis:fireproof_wrapping";

    public FireproofWrappingPerk() {
        super(ID, ItemCategory.BUNDLE, Rarity.UNCOMMON, 1);
    }
}
