/*
 * Declares the emergency stitch perk as an ExpeditionPerk bound to chestplates, with UNCOMMON
 * rarity and the value 1.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class EmergencyStitchPerk extends ExpeditionPerk {
    public static final String ID = "theosis:emergency_stitch";

    public EmergencyStitchPerk() {
        super(ID, ItemCategory.CHESTPLATE, Rarity.UNCOMMON, 1);
    }
}
