/*
 * A leggings perk passed to ExpeditionPerk with the LEGGINGS category, UNCOMMON and 3. The id
 * literal must stay equal to ID.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class ArtisansPosturePerk extends ExpeditionPerk {
    public static final String ID = "theosis:artisans_posture";

    public ArtisansPosturePerk() {
        super("theosis:artisans_posture", ItemCategory.LEGGINGS, Rarity.UNCOMMON, 3);
    }
}
