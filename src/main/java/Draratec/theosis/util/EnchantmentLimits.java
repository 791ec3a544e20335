/*
 * Derives enchantment level caps from a configuration section. A per-enchantment cap under
 * caps.<KEY> is clamped to the range from 1 to global_max_level. anvilCap also applies a blacklist
 * and a limit for enchantments outside the minecraft namespace.
 */
package draratec.theosis.util;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;

public final class EnchantmentLimits {
  private EnchantmentLimits() {
  }

  public static int configuredCap(
      ConfigurationSection config, Enchantment enchantment, int fallback) {
    if (config == null || !config.getBoolean("enabled", true)) {
      // A disabled or missing section returns the fallback without clamping.
      return fallback;
    }
    String key = enchantment.getKey().getKey().toUpperCase(Locale.ROOT);
    String fullKey = enchantment.getKey().toString().toUpperCase(Locale.ROOT);
    int global = Math.max(1, config.getInt("global_max_level", 10));
    // The full key wins over the short one; for sharpness, caps.MINECRAFT:SHARPNESS is read before
    // caps.SHARPNESS.
    int cap = config.getInt("caps." + fullKey, config.getInt("caps." + key, fallback));
    // With a global limit of 10, a cap of 15 gives 10, and a cap of 0 gives 1.
    return Math.max(1, Math.min(cap, global));
  }

  public static int anvilCap(ConfigurationSection config, Enchantment enchantment) {
    if (config != null && config.getBoolean("enabled", true)) {
      // A blacklist entry can be a short key or a full key, compared without regard to case; a
      // match returns 0.
      for (String key : config.getStringList("blacklist")) {
        if (key.equalsIgnoreCase(enchantment.getKey().getKey())
            || key.equalsIgnoreCase(enchantment.getKey().toString())) {
          return 0;
        }
      }
    }
    int registeredMax = Math.max(1, enchantment.getMaxLevel());
    int cap = configuredCap(config, enchantment, registeredMax);
    // With a registered max of 3 and a configured cap of 5, a minecraft enchantment gets 5 and any
    // other namespace gets 3.
    return "minecraft".equals(enchantment.getKey().getNamespace())
        ? cap : Math.min(cap, registeredMax);
  }
}
