/*
 * Defines the theosis:gentle_molting expedition perk. It passes that id, the SHEARS category,
 * COMMON rarity and the number 1 to the ExpeditionPerk constructor.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

/** Gentle Molting — expedition perk on Shears. */
public final class GentleMoltingPerk extends ExpeditionPerk {
    public static final String ID = "theosis:gentle_molting";
    public GentleMoltingPerk() {
        super(ID, ItemCategory.SHEARS, Rarity.COMMON, 1);
    }
}
