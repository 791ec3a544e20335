package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class RuinsProbePerk extends ExpeditionPerk {
    /**
     * Shovel expedition perk. This ID is the only value that tells it apart in ExpeditionPerk.
     */
    public static final String ID = "theosis:ruins_probe";

    public RuinsProbePerk() {
        super(ID, ItemCategory.SHOVEL, Rarity.UNCOMMON, 1);
    }
}
