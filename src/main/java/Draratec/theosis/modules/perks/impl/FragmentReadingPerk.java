/*
 * Declares the fragment reading perk as an ExpeditionPerk bound to brushes, with COMMON rarity and
 * the value 1.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class FragmentReadingPerk extends ExpeditionPerk {
    public static final String ID = "theosis:fragment_reading";

    public FragmentReadingPerk() {
        super(ID, ItemCategory.BRUSH, Rarity.COMMON, 1);
    }
}
