/*
 * A helmet-only perk from RARE upward, with up to three levels and default weight 10. Its level is
 * rolled by the rarity-aware logic in PerkRollService.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class AquaGillsPerk implements PerkType {
    @Override public String id() { return "theosis:aqua_gills"; }
    @Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.HELMET); }
    @Override public Rarity defaultMinRarity() { return Rarity.RARE; }
    @Override public int defaultMaxLevel() { return 3; }
    @Override public int defaultWeight() { return 10; }
}
