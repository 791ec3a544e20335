/*
 * Declares the field rope perk as an ExpeditionPerk bound to shears, with EPIC rarity and the
 * value 1.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class FieldRopePerk extends ExpeditionPerk {
    public static final String ID = "theosis:field_rope";

    public FieldRopePerk() {
        super(ID, ItemCategory.SHEARS, Rarity.EPIC, 1);
    }
}
