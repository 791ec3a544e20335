package draratec.theosis.config;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.TheosisPlugin;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Translations from lang/<locale>.yml (locale codes like en_us). A player's text follows plugin.locale
 * when it is set (and not "auto"), else the player's client locale; a key missing there is looked up in
 * plugin.default_locale, then plugin.fallback_locale. A key found nowhere gives "<missing:key>".
 */
public final class LangService {
    private final TheosisPlugin plugin;
    private final ConfigService config;
    private final Map<String, FileConfiguration> locales = new ConcurrentHashMap<>();

    public LangService(TheosisPlugin plugin, ConfigService config) {
        this.plugin = plugin;
        this.config = config;
    }

    /** (Re)loads every lang/*.yml in the data folder, plus the default and fallback locales. */
    public void load() {
        locales.clear();
        File[] files = new File(plugin.getDataFolder(), "lang").listFiles((d, n) -> n.endsWith(".yml"));
        if (files != null) {
            for (File f : files) loadLocale(f.getName().substring(0, f.getName().length() - 4));
        }
        loadLocale(config.defaultLocale());
        loadLocale(config.fallbackLocale());
    }

    /** Loads one locale from the data folder, with the bundled file as its defaults; nothing when neither exists. */
    public void loadLocale(String locale) {
        String norm = normalize(locale);
        if (norm == null || norm.isEmpty()) return;
        File file = new File(plugin.getDataFolder(), "lang/" + norm + ".yml");
        if (!file.isFile()) {
            // A file on disk named e.g. "pt_BR.yml" or "en-US.yml" still belongs to its normalized locale.
            File[] same = new File(plugin.getDataFolder(), "lang").listFiles((d, n) -> n.endsWith(".yml")
                    && norm.equals(normalize(n.substring(0, n.length() - 4))));
            if (same != null && same.length > 0) file = same[0];
        }
        YamlConfiguration yaml = file.isFile() ? YamlConfiguration.loadConfiguration(file) : null;
        try (InputStream in = plugin.getResource("lang/" + norm + ".yml")) {
            if (in != null) {
                YamlConfiguration bundled = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
                if (yaml == null) yaml = bundled; else yaml.setDefaults(bundled);
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("Could not read the bundled lang/" + norm + ".yml: " + ex.getMessage());
        }
        if (yaml != null) locales.put(norm, yaml);
    }

    public FileConfiguration raw(String locale) {
        String norm = normalize(locale);
        return norm == null ? null : locales.get(norm);
    }

    public String tr(String key) {
        return tr(config.defaultLocale(), key);
    }

    public String tr(Player player, String key) {
        return tr(localeOf(player), key);
    }

    public String tr(CommandSender sender, String key) {
        return sender instanceof Player p ? tr(p, key) : tr(key);
    }

    public String tr(String locale, String key) {
        for (String loc : new String[]{normalize(locale), normalize(config.defaultLocale()), normalize(config.fallbackLocale())}) {
            FileConfiguration yaml = loc == null ? null : locales.get(loc);
            if (yaml == null || !yaml.contains(key)) continue;
            String text = text(yaml, key);
            if (text != null) return text;
        }
        return "<missing:" + key + ">";
    }

    public String trf(String locale, String key, Map<String, String> placeholders) {
        return fill(tr(locale, key), placeholders);
    }

    public String trf(CommandSender sender, String key, Map<String, String> placeholders) {
        return fill(tr(sender, key), placeholders);
    }

    /** The key's text in every loaded locale that has it. */
    public Collection<String> allTranslations(String path) {
        List<String> out = new ArrayList<>();
        for (FileConfiguration yaml : locales.values()) {
            if (!yaml.contains(path)) continue;
            String text = text(yaml, path);
            if (text != null) out.add(text);
        }
        return out;
    }

    public static String color(String text) {
        return text == null ? "" : ChatColor.translateAlternateColorCodes('&', text);
    }

    /** "en-US " -> "en_us"; null stays null. */
    public static String normalize(String locale) {
        return locale == null ? null : locale.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    private String localeOf(Player player) {
        String forced = normalize(config.forcedLocale());
        if (forced != null && !forced.isEmpty() && !forced.equals("auto")) return forced;
        return player == null ? config.defaultLocale() : player.getLocale();
    }

    private static String text(FileConfiguration yaml, String key) {
        if (yaml.isList(key)) return color(String.join("\n", yaml.getStringList(key)));
        String s = yaml.getString(key);
        return s == null ? null : color(s);
    }

    private static String fill(String text, Map<String, String> placeholders) {
        if (placeholders == null) return text;
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            text = text.replace("{" + e.getKey() + "}", String.valueOf(e.getValue()));
        }
        return text;
    }
}
