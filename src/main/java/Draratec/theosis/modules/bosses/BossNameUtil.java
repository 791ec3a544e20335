package draratec.theosis.modules.bosses;

import java.util.Locale;

/**
 * Turns enum-style names into display words for boss names.
 */
public final class BossNameUtil {

  private BossNameUtil() {}

  /**
   * "ZOMBIE" gives "Zombie", "WITHER_SKELETON" gives "Wither Skeleton" and the boss kind "STEVE"
   * gives "Steve". Empty parts from doubled underscores are skipped.
   */
  public static String pretty(String enumName) {
    StringBuilder out = new StringBuilder();
    for (String part : enumName.trim().toLowerCase(Locale.ROOT).split("_")) {
      if (part.isEmpty()) continue;
      if (out.length() > 0) out.append(' ');
      out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
    }
    return out.toString();
  }
}
