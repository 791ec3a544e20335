/*
 * A bow perk built by passing its id, the BOW category, EPIC and 1 to ExpeditionPerk. The id
 * literal repeats ID, so both must change together.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class AngledShotPerk extends ExpeditionPerk {
    public static final String ID = "theosis:angled_shot";

    public AngledShotPerk() {
        super("theosis:angled_shot", ItemCategory.BOW, Rarity.EPIC, 1);
    }
}
