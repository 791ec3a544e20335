/*
 * Reads the anvil mode from configuration; the ARCANE and VANILLA checks both compare the result
 * of current.
 */
package draratec.theosis.util.anvil;

import org.bukkit.configuration.file.FileConfiguration;

public final class AnvilModeUtil {

    private AnvilModeUtil() {}

    public static AnvilMode current(FileConfiguration config) {
        // A null configuration, or an absent anvil.mode key, yields VANILLA.
        if (config == null) return AnvilMode.VANILLA;
        return AnvilMode.fromConfig(config.getString("anvil.mode", "VANILLA"));
    }

    public static boolean isArcane(FileConfiguration config) {
        return current(config) == AnvilMode.ARCANE;
    }

    public static boolean isVanilla(FileConfiguration config) {
        return current(config) == AnvilMode.VANILLA;
    }
}
