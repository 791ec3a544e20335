/*
 * Describes theosis:blind_spot for swords only, reading minimum rarity (RARE as the fallback
 * argument) and maximum level (default 1, floored at 1) from the perks config on each call.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class BlindSpotPerk
    implements PerkType {
  public static final String ID = "theosis:blind_spot";

  @Override
  public String id() {
    return ID;
  }

  @Override
  public Rarity minRarity(ConfigService config) {
    return Rarity.fromString(config.perks().getString("perks.registry." + ID + ".min_rarity"),
        Rarity.RARE);
  }

  @Override
  public int maxLevel(ConfigService config) {
    return Math.max(
        1, config.perks().getInt("perks.registry." + ID + ".max_level", 1));
  }

  @Override
  public EnumSet<ItemCategory> categories() {
    return EnumSet.of(ItemCategory.SWORD);
  }

  @Override
  public String buildLoreLine(String locale, int level, LangService lang) {
    // Every level maps to the desc_level_1 key, so raising max_level in config changes no lore
    // text.
    return lang.tr(locale, "perks." + ID + ".desc_level_1");
  }
}
