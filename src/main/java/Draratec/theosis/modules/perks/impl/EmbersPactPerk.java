/*
 * Declares the embers pact perk as an ExpeditionPerk bound to flint and steel, with UNCOMMON
 * rarity and the value 1.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class EmbersPactPerk extends ExpeditionPerk {
    public static final String ID = "theosis:embers_pact";

    public EmbersPactPerk() {
        super(ID, ItemCategory.FLINT_AND_STEEL, Rarity.UNCOMMON, 1);
    }
}
