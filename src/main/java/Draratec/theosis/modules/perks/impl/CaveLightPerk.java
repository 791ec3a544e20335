/*
 * Declares theosis:cave_light through PerkType with constants only: polearms as the sole category,
 * COMMON default minimum rarity, default maximum level 1 and default weight 7, with no effect
 * logic here.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class CaveLightPerk implements PerkType {
  public static final String ID = "theosis:cave_light";

  @Override
  public String id() {
    return ID;
  }

  @Override
  public Set<ItemCategory> categories() {
    return EnumSet.of(ItemCategory.POLEARM);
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
    return 7;
  }
}
