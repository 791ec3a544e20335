/*
 * Declares the theosis:auto_feed perk to PerkType with constant answers only: helmets as its one
 * item category, UNCOMMON as default minimum rarity, default maximum level 1 and default weight
 * 10, with no effect logic here.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class AutoFeedPerk implements PerkType {
  public static final String ID = "theosis:auto_feed";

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
    return Rarity.UNCOMMON;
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
