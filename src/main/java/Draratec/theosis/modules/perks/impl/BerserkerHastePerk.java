/*
 * Describes theosis:berserker_haste for swords and axes, reading minimum rarity and maximum level
 * from the perks config on each call.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class BerserkerHastePerk
    implements PerkType {
  public static final String ID = "theosis:berserker_haste";

  @Override
  public String id() {
    return ID;
  }

  @Override
  public Rarity minRarity(ConfigService config) {
    return Rarity.fromString(config.perks().getString("perks.registry." + ID + ".min_rarity"),
        Rarity.COMMON);
  }

  @Override
  public int maxLevel(ConfigService config) {
    // A configured max_level of 0 or below still yields 1; an absent key yields 3.
    return Math.max(
        1, config.perks().getInt("perks.registry." + ID + ".max_level", 3));
  }

  @Override
  public EnumSet<ItemCategory> categories() {
    return EnumSet.of(ItemCategory.SWORD, ItemCategory.AXE);
  }

  @Override
  public String buildLoreLine(String locale, int level, LangService lang) {
    // Clamped to 1..3 whatever max_level says: level 5 reads desc_level_3, level 0 reads
    // desc_level_1.
    int lv = Math.max(1, Math.min(3, level));
    return lang.tr(locale, "perks." + ID + ".desc_level_" + lv);
  }
}
