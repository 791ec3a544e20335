/*
 * Loads per-locale language YAML files from the plugin's lang folder into a map keyed by
 * normalised locale, and resolves text for players. tr tries the player's client locale, then the
 * configured default locale, then the fallback locale, and finally the caller's default; blank
 * values count as missing. Lookups find only locales that loadAll or loadLocale has put into the
 * map, since get returns null for any other.
 */
package draratec.theosis.modules.tiers;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.YamlFile;

import org.bukkit.entity.Player;

public final class TierLang {

    private final TheosisPlugin plugin;
    /**
     * Keys are always normalised locale names, such as en_us.
     */
    private final Map<String, YamlFile> langs = new ConcurrentHashMap<>();

    public TierLang(TheosisPlugin plugin) {
        this.plugin = plugin;
    }

    public void loadAll() {
        File langDir = new File(plugin.getDataFolder(), "lang");
        // listFiles returns null when the folder is missing or unreadable; only the default and
        // fallback locales then load below.
        File[] diskFiles = langDir.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (diskFiles != null) {
            for (File f : diskFiles) {
                String name = f.getName();
                // The suffix test ignores case, so 4 characters are stripped either way:
                // "en_US.yml" gives "en_US", stored under "en_us".
                String locale = name.substring(0, name.length() - ".yml".length());
                // computeIfAbsent keeps existing entries, so a second loadAll reloads the same
                // YamlFile objects instead of replacing them.
                langs.computeIfAbsent(normalize(locale), l -> new YamlFile(plugin, "lang/" + name)).load();
            }
        }
        loadLocale(plugin.getConfig().getString("plugin.default_locale", "en_us"));
        loadLocale(plugin.getConfig().getString("plugin.fallback_locale", "en_us"));
    }

    private void loadLocale(String locale) {
        String norm = normalize(locale);
        // The file path uses the normalised name, so a configured "en-US" loads lang/en_us.yml.
        YamlFile y = langs.computeIfAbsent(norm, l -> new YamlFile(plugin, "lang/" + l + ".yml"));
        y.load();
    }

    public String localeOf(Player p) {
        String loc = null;
        try {
            // Any exception from getLocale is ignored; a null or blank result falls back to the
            // default locale.
            loc = p.getLocale();
        } catch (Throwable ignored) {
        }
        if (loc == null || loc.isBlank()) {
            loc = plugin.getConfig().getString("plugin.default_locale", "en_us");
        }
        loc = normalize(loc);
        return loc;
    }

    public String fallbackLocale() {
        return normalize(plugin.getConfig().getString("plugin.fallback_locale", "en_us"));
    }

    public String defaultLocale() {
        return normalize(plugin.getConfig().getString("plugin.default_locale", "en_us"));
    }

    public String tr(Player p, String key, String def) {
        String loc = localeOf(p);
        String s = get(loc, key);
        if (s != null) return s;

        String defLoc = defaultLocale();
        s = get(defLoc, key);
        if (s != null) return s;

        String fb = fallbackLocale();
        s = get(fb, key);
        if (s != null) return s;

        return def;
    }

    public String tierName(Player p, int tier) {
        // A missing name yields e.g. "&7Tier 3".
        return tr(p, "tiers.names." + tier, "&7Tier " + tier);
    }

    private String get(String locale, String key) {
        YamlFile y = langs.get(normalize(locale));
        if (y == null) return null;
        String s = y.config().getString(key, null);
        if (s == null || s.isBlank()) return null;
        return s;
    }

    private static String normalize(String locale) {
        // Null or blank input becomes en_us, and "en-US" becomes "en_us".
        if (locale == null || locale.isBlank()) return "en_us";
        return locale.toLowerCase(Locale.ROOT).replace('-', '_');
    }
}
