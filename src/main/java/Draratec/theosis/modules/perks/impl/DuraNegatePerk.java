/*
 * Declares theosis:dura_negate through PerkType, returning the id as a literal with no public ID
 * constant, plus pickaxes, shovels and axes, COMMON default minimum rarity, default maximum level
 * 1 and default weight 10.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class DuraNegatePerk implements PerkType {
  @Override
  public String id() {
    return "theosis:dura_negate";
  }

  @Override
  public Set<ItemCategory> categories() {
    return EnumSet.of(ItemCategory.PICKAXE, ItemCategory.SHOVEL, ItemCategory.AXE);
  }

  @Override
  public Rarity defaultMinRarity() {
    return Rarity.COMMON;
  }

  @Override
  public int defaultMaxLevel() {
    return 1;
  }

  @Override
  public int defaultWeight() {
    return 10;
  }
}
