/*
 * Declares the explorer's bait perk as an ExpeditionPerk bound to fishing rods, with COMMON rarity
 * and the value 1.
 */
package draratec.theosis.modules.perks.impl;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.ExpeditionPerk;

public final class ExplorersBaitPerk extends ExpeditionPerk {
    public static final String ID = "theosis:explorers_bait";

    public ExplorersBaitPerk() {
        super(ID, ItemCategory.FISHING_ROD, Rarity.COMMON, 1);
    }
}
