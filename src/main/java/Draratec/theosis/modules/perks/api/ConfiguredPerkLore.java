/*
 * Replaces %token% placeholders in a perk description with numbers from that perk's settings in
 * perks.yml, scaled by the token's suffix. Tokens with no configured value stay in the text
 * unchanged.
 */
package draratec.theosis.modules.perks.api;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import draratec.theosis.core.TheosisItemService;

import org.bukkit.configuration.file.FileConfiguration;

/** Renders description tokens from the values in perks.yml. */
public final class ConfiguredPerkLore {
    private static final Pattern TOKEN = Pattern.compile("%([a-z_]+)%");

    private ConfiguredPerkLore() {
    }

    public static String format(PerkType type, String text, int level, TheosisItemService items) {
        if (items == null || items.config() == null) return text;
        FileConfiguration cfg = items.config().perks();
        Matcher matcher = TOKEN.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String token = matcher.group(1);
            String key = token;
            double factor = 1.0D;
            // A _pct token reads the bare key as a percentage (chance 0.25 renders 25); a _s token
            // reads key_ms as seconds (1500 renders 1.5).
            if (token.endsWith("_pct")) {
                key = token.substring(0, token.length() - 4);
                factor = 100.0D;
            } else if (token.endsWith("_s")) {
                key = token.substring(0, token.length() - 2) + "_ms";
                factor = 0.001D;
            }

            String path = type.configPath() + ".settings." + key;
            if (cfg.isConfigurationSection(path)) {
                // A section holds per-level values; the level is clamped to 1..3, so level 5 reads
                // child 3.
                path = path + "." + Math.max(1, Math.min(level, 3));
            }
            if (!cfg.isSet(path)) continue;
            // stripTrailingZeros plus toPlainString prints 100.00 as 100, not 1E+2.
            String value = BigDecimal.valueOf(cfg.getDouble(path)).multiply(BigDecimal.valueOf(factor))
                    .stripTrailingZeros().toPlainString();
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
