package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class RuralCamouflagePerk extends ExpeditionPerk {
    public static final String ID = "theosis:rural_camouflage";

    public RuralCamouflagePerk() {
        // Chestplate expedition perk gated at EPIC. The trailing argument stays 1.
        super(ID, ItemCategory.CHESTPLATE, Rarity.EPIC, 1);
    }
}
