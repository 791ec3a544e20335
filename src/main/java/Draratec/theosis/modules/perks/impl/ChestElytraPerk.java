/*
 * Declares theosis:chest_elytra through PerkType with constants only: chestplates as the sole
 * category, MYTHIC default minimum rarity, default maximum level 1 and default weight 4, with no
 * effect logic here.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class ChestElytraPerk implements PerkType {
  public static final String ID = "theosis:chest_elytra";

  @Override
  public String id() {
    return ID;
  }

  @Override
  public Set<ItemCategory> categories() {
    return EnumSet.of(ItemCategory.CHESTPLATE);
  }

  @Override
  public Rarity defaultMinRarity() {
    return Rarity.MYTHIC;
  }

  @Override
  public int defaultMaxLevel() {
    return 1;
  }

  @Override
  public int defaultWeight() {
    return 4;
  }
}
