/*
 * Returns a rarity's configured color code from the rarities config, with "&f" when unset.
 */
package draratec.theosis.modules.bosses;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.Rarity;

public final class BossRarityUtil {

  public static String colorOf(ConfigService config, Rarity rarity) {
    String c = config.rarities().getString("rarities." + rarity.name() + ".color", "&f");
    return (c == null) ? "&f" : c;
  }
}
