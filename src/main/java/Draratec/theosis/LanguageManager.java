/*
 * Loads one YAML message bundle per enabled language code from the plugin's lang folder, chooses a
 * language for each player, and turns message keys into colored text. Codes are normalized to
 * language_COUNTRY form before use, so bundles, players.yml entries and runtime overrides share
 * one format. detect walks from a per-session override through the saved choice and the client
 * locale to the default, and every format method gets its bundle through detect or
 * resolvedDefaultCode. The enabled set survives reloads, while bundles is rebuilt by
 * loadAllFromEnabled.
 */
package Draratec.theosis;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class LanguageManager {




    private final TheosisPlugin plugin;
    private final Map<String, FileConfiguration> bundles = new HashMap<>();
    private final File playerFile;
    private final YamlConfiguration playerData;
    /**
     * Per-session overrides keyed by player UUID; they are never written to players.yml, and
     * detect checks them first.
     */
    private final Map<UUID, String> runtimeLang = new HashMap<>();
    /**
     * Insertion-ordered, so bestByBase prefers whichever matching code was listed earliest.
     */
    private final Set<String> enabledCodes = new LinkedHashSet<>();
    private String defaultCode = "en_US";
    private boolean defaultAuto = false;



    public LanguageManager(TheosisPlugin plugin) {
        this.plugin = plugin;
        this.playerFile = new File(plugin.getDataFolder(), "players.yml");
        this.playerData = YamlConfiguration.loadConfiguration(playerFile);


        // Leer config de idiomas
        java.util.List<String> cfgEnabled = plugin.getConfig().getStringList("lang.enabled");
        // An empty or absent lang.enabled list falls back to en_US and es_ES.
        if (cfgEnabled != null && !cfgEnabled.isEmpty()) {
            cfgEnabled.forEach(c -> enabledCodes.add(normalizeCode(c)));
        } else {
            enabledCodes.add("en_US");
            enabledCodes.add("es_ES");
        }
        String cfgDefault = plugin.getConfig().getString("lang.default", "en_US");
        // In auto mode the stored defaultCode goes unused, and resolvedDefaultCode picks the
        // default from the loaded bundles on each call.
        if (cfgDefault != null && cfgDefault.equalsIgnoreCase("auto")) {
            defaultAuto = true;
            defaultCode = "en_US";
        } else {
            defaultAuto = false;

            defaultCode = normalizeCode(cfgDefault == null ? "en_US" : cfgDefault);

        }
        loadAllFromEnabled();


    }



    public void loadAll() {
        loadAllFromEnabled();
    }

    public final void loadAllFromEnabled() {
        // Clearing first drops bundles for codes no longer enabled; the default is loaded
        // afterward even if it is not enabled, so it has a bundle after this runs.
        bundles.clear();
        ensureLangFolder();
        for (String code : enabledCodes) {
            loadLang(code);
        }


        String def = resolvedDefaultCode();
        if (!bundles.containsKey(def)) loadLang(def);
        Bukkit.getLogger().info("[Theosis] Idiomas: " + bundles.keySet());
        Bukkit.getLogger().info("[Theosis] Default: " + (defaultAuto ? ("auto→" + resolvedDefaultCode()) : defaultCode));
    }

    private void ensureLangFolder() {
        File dir = new File(plugin.getDataFolder(), "lang");
        if (!dir.exists()) dir.mkdirs();
    }

    private void trySaveResourceFromJar(String code) {
        // saveResource fails when the jar holds no file for the code; that failure is swallowed
        // and loadLang carries on with the missing file.
        try { plugin.saveResource("lang/" + code + ".yml", false); } catch (Throwable ignored) {}
    }

    private void loadLang(String code) {

        code = normalizeCode(code);
        File f = new File(plugin.getDataFolder(), "lang/" + code + ".yml");
        if (!f.exists()) trySaveResourceFromJar(code);
        // A file that still does not exist loads as an empty configuration and is registered
        // anyway, so the code counts as loaded and every lookup in it returns the key itself.
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);
        bundles.put(code, cfg);
    }

    public boolean hasBundle(String code) { return bundles.containsKey(normalizeCode(code)); }

    // Añade un idioma en caliente
    public void addLanguage(String code) { code = normalizeCode(code); enabledCodes.add(code); loadLang(code); }
    public void reloadAll() {
        // Read failures are ignored, and the bundles are rebuilt regardless.
        try { playerData.load(playerFile); } catch (Exception ignored) {}
        loadAllFromEnabled();
    }




    public void setPlayerLang(Player p, String code) {
        code = normalizeCode(code);
        playerData.set(p.getUniqueId().toString(), code);
        // A failed save is ignored; the choice then lives in the in-memory playerData and
        // runtimeLang but not on disk.
        try { playerData.save(playerFile); } catch (IOException ignored) {}
        runtimeLang.put(p.getUniqueId(), code);
    }

    public void setRuntimeLang(Player p, String code) {
            runtimeLang.put(p.getUniqueId(), normalizeCode(code));
    }
    public void clearRuntimeLang(Player p) {
            runtimeLang.remove(p.getUniqueId());

    }


    /**
     * Detección con prioridad:
     * 1) runtime override
     * 2) players.yml (código exacto o por base)
     * 3) client locale exacto
     * 4) client locale por base
     * 5) default exacto (según defaultAuto/defaultCode)
     * 6) en_US, o el código del cliente
     */
    public String detect (Player p){
        String code = runtimeLang.get(p.getUniqueId());
        // An override whose bundle is not loaded is skipped rather than returned.
        if (code != null && bundles.containsKey(code)) return code;


        String forced = playerData.getString(p.getUniqueId().toString());
        if (forced != null) {
            forced = normalizeCode(forced);
            if (bundles.containsKey(forced)) return forced;
            // A saved code without its own bundle can still match a loaded code of the same
            // language, e.g. es_MX resolving to es_ES.
            String byBase = bestByBase(forced);
            if (byBase != null) return byBase;
        }


        String client = normalize(p.locale());
        if (bundles.containsKey(client)) return client;
        String base = bestByBase(client);
        if (base != null) return base;


        String def = resolvedDefaultCode();
        if (bundles.containsKey(def)) return def;
        // The last resort can be the client's code even though no bundle exists for it; the format
        // methods then fall back to the default bundle through getOrDefault.
        return bundles.containsKey("en_US") ? "en_US" : client;
    }





    // ===== Métodos de API para texto
    public String get(String key) { return formatGlobal(key); }

    public String format(Player p, String key) {
        String code = detect(p);
        // With neither the detected nor the default bundle loaded, the raw key is returned,
        // colored.
        var lang = bundles.getOrDefault(code, bundles.get(resolvedDefaultCode()));
        if (lang == null) return color(replaceCommon(key));
        // A missing key returns the key itself, so untranslated entries show as their key.
        String s = lang.getString(key, key);
        return color(replaceCommon(s));
    }

    public java.util.List<String> formatList(Player p, String key) {
        String code = detect(p);
        var lang = bundles.getOrDefault(code, bundles.get(resolvedDefaultCode()));
        if (lang == null) return Collections.emptyList();
        // Each line gets {version} substituted and then its colors translated.
        java.util.List<String> list = lang.getStringList(key); if (list==null) list = Collections.emptyList();
        String version = plugin.getDescription().getVersion();
        return list.stream()
                .map(s -> s.replace("{version}", version))
                .map(this::color)
                .collect(Collectors.toList());
    }

    public String formatGlobal(String key) {
        // Takes no player: it uses the default bundle, then en_US, then the key itself.
        var def = bundles.getOrDefault(resolvedDefaultCode(), bundles.get("en_US"));
        if (def == null) return color(key);
        String msg = def.getString(key, key).replace("{version}", plugin.getDescription().getVersion());
        return color(msg);
    }

    public String prefix(Player p) {
        String code = detect(p);
        var lang = bundles.getOrDefault(code, bundles.get(resolvedDefaultCode()));
        if (lang == null) return "";
        return color(lang.getString("prefix", ""));
    }

    public String formatAny(String key) {
        // Uses whichever online player the stream yields first, so the text follows that player's
        // language; with nobody online it falls back to formatGlobal.
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return any != null ? format(any, key) : formatGlobal(key);
    }

    private String replaceCommon(String s) { return s.replace("{version}", plugin.getDescription().getVersion()); }

    private String color(String msg) {
        if (msg == null) return "";
        // Only five named tags are mapped: opening tags become & codes and closing tags are simply
        // dropped, so a color runs on until the next code; & codes already in msg are translated
        // too.
        return ChatColor.translateAlternateColorCodes('&',
                msg.replace("<gray>", "&7").replace("</gray>", "")
                        .replace("<gold>", "&6").replace("</gold>", "")
                        .replace("<green>", "&a").replace("</green>", "")
                        .replace("<red>", "&c").replace("</red>", "")
                        .replace("<yellow>", "&e").replace("</yellow>", ""));
    }
    // ===== Helpers de códigos (normalización y base)
    private static String normalizeCode(String code) {
        // Splits on - or _ and fills a missing country with US: es-mx gives es_MX, fr gives fr_US,
        // and null or empty gives en_US.
        if (code == null || code.isEmpty()) return "en_US";
        String[] p = code.split("[-_]");
        String lang = p[0].toLowerCase(Locale.ROOT);
        String country = (p.length > 1 ? p[1] : "US").toUpperCase(Locale.ROOT);
        return lang + "_" + country;
    }

    private static String normalize(Locale loc) {
        if (loc == null) return "en_US";
        String lang = loc.getLanguage()!=null && !loc.getLanguage().isEmpty() ? loc.getLanguage().toLowerCase(Locale.ROOT) : "en";
        String country = loc.getCountry()!=null && !loc.getCountry().isEmpty() ? loc.getCountry().toUpperCase(Locale.ROOT) : "US";
        return lang + "_" + country;
    }

    private String bestByBase(String codeOrBase) {
        // The prefix is taken after normalizing, so es_MX and es both give es.
        String base = normalizeCode(codeOrBase).substring(0,2); // "es_ES" -> "es"
        // 1) Primer idioma habilitado y cargado con la misma base
        for (String c : enabledCodes) if (c.startsWith(base + "_") && bundles.containsKey(c)) return c;
        // 2) Preferencias típicas
        String common = base.equals("es") ? "es_ES" : base.equals("en") ? "en_US" : null;
        if (common != null && bundles.containsKey(common)) return common;
        return null;
    }

    private String resolvedDefaultCode() {
        if (defaultAuto) {
            // En modo auto: en_US si está cargado; si no, el primero cargado; si no, en_US.
            if (bundles.containsKey("en_US")) return "en_US";
            // bundles is a HashMap, so this is whichever key its iteration yields first, not
            // necessarily the first one loaded.
            if (!bundles.isEmpty()) return bundles.keySet().iterator().next();
            return "en_US";
        }
        return defaultCode;
    }




}
