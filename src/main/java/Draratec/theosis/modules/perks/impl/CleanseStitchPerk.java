/*
 * Declares theosis:cleanse_stitch through PerkType, returning the id as a literal with no public
 * ID constant, plus chestplates, UNCOMMON default minimum rarity, default maximum level 1 and
 * default weight 7.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class CleanseStitchPerk implements PerkType {
  @Override
  public String id() {
    return "theosis:cleanse_stitch";
  }

  @Override
  public Set<ItemCategory> categories() {
    return EnumSet.of(ItemCategory.CHESTPLATE);
  }

  @Override
  public Rarity defaultMinRarity() {
    return Rarity.UNCOMMON;
  }

  @Override
  public int defaultMaxLevel() {
    return 1;
  }

  @Override
  public int defaultWeight() {
    return 7;
  }
}
