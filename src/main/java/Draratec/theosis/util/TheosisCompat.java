/*
 * Checks once whether an optional plugin, looked up by name, is installed with a major version of
 * at least 26, and exposes the cached answer.
 */
package draratec.theosis.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Small compatibility helpers for optional third-party integrations.
 */
public final class TheosisCompat {

    /**
     * This is computed when the class initializes, so a plugin registered after that point is not
     * seen.
     */
    private static final boolean ADVANCED_ENCHANTMENTS_26_PLUS = isPluginVersionAtLeast("AdvancedEnchantments", 26);

    private TheosisCompat() {
    }

    /**
     * @return true if AdvancedEnchantments is installed AND its major version is 26+.
     */
    public static boolean isAdvancedEnchantments26Plus() {
        return ADVANCED_ENCHANTMENTS_26_PLUS;
    }

    private static boolean isPluginVersionAtLeast(String pluginName, int requiredMajor) {
        try {
            Plugin plugin = Bukkit.getPluginManager().getPlugin(pluginName);
            if (plugin == null) return false;

            String version = plugin.getDescription().getVersion();
            if (version == null || version.isBlank()) return false;

            int major = parseMajor(version);
            return major >= requiredMajor;
        } catch (Throwable ignored) {
            // If anything goes wrong, default to "not satisfied".
            return false;
        }
    }

    private static int parseMajor(String version) {
        // Examples: "26.0", "26.1-beta", "v26.0.0"
        Matcher matcher = Pattern.compile("(\\d+)").matcher(version);
        if (!matcher.find()) return -1;
        try {
            // A digit run too long for an int throws here and is treated as -1.
            return Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }
}
