/*
 * Declares theosis:clarity through PerkType with constants only: helmets as the sole category,
 * COMMON default minimum rarity, default maximum level 3 and default weight 8, and overrides
 * enabledByDefault to return true.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class ClarityPerk implements PerkType {
  public static final String ID = "theosis:clarity";

  @Override
  public String id() {
    return ID;
  }

  @Override
  public Set<ItemCategory> categories() {
    return EnumSet.of(ItemCategory.HELMET);
  }

  @Override
  public Rarity defaultMinRarity() {
    return Rarity.COMMON;
  }

  @Override
  public int defaultMaxLevel() {
    return 3;
  }

  @Override
  public int defaultWeight() {
    return 8;
  }

  @Override
  public boolean enabledByDefault() {
    return true;
  }
}
