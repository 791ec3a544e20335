/*
 * Declares theosis:beacon_point through PerkType with fixed values: polearms as the only category,
 * EPIC default minimum rarity, default maximum level 2 and default weight 3, the lowest default
 * weight among these perks.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class BeaconPointPerk implements PerkType {
  public static final String ID = "theosis:beacon_point";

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
    return Rarity.EPIC;
  }

  @Override
  public int defaultMaxLevel() {
    return 2;
  }

  @Override
  public int defaultWeight() {
    return 3;
  }
}
