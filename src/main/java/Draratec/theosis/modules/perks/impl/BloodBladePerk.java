/*
 * Declares theosis:blood_blade through PerkType with constants only: shears as the sole category,
 * RARE default minimum rarity, default maximum level 3 and default weight 8, with no effect logic
 * here.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class BloodBladePerk implements PerkType {
  public static final String ID = "theosis:blood_blade";

  @Override
  public String id() {
    return ID;
  }

  @Override
  public Set<ItemCategory> categories() {
    return EnumSet.of(ItemCategory.SHEARS);
  }

  @Override
  public Rarity defaultMinRarity() {
    return Rarity.RARE;
  }

  @Override
  public int defaultMaxLevel() {
    return 3;
  }

  @Override
  public int defaultWeight() {
    return 8;
  }
}
