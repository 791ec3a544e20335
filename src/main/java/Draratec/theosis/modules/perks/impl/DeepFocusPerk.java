/*
 * Declares theosis:deep_focus through PerkType, returning the id as a literal with no public ID
 * constant, plus helmets, EPIC default minimum rarity, default maximum level 1 and default weight
 * 5.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class DeepFocusPerk implements PerkType {
  @Override
  public String id() {
    return "theosis:deep_focus";
  }

  @Override
  public Set<ItemCategory> categories() {
    return EnumSet.of(ItemCategory.HELMET);
  }

  @Override
  public Rarity defaultMinRarity() {
    return Rarity.EPIC;
  }

  @Override
  public int defaultMaxLevel() {
    return 1;
  }

  @Override
  public int defaultWeight() {
    return 5;
  }
}
