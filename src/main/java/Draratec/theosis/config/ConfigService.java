package draratec.theosis.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.util.anvil.AnvilMode;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;

public final class ConfigService {

    private final TheosisPlugin plugin;

    private final Map<String, YamlFile> files = new HashMap<>();

    /**
     * Replaced as a whole on each reload and never changed in place, so readers on other threads
     * see either the old set or the new one. It holds only normalized names.
     */
    private volatile Set<String> disabledWorldNames = Collections.emptySet();
    private volatile boolean perksEnabledInDisabledWorlds = true;

    public ConfigService(TheosisPlugin plugin) {
        this.plugin = plugin;
    }

    /** Carga / recarga todos los YAML. */
    public void loadAll() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();

        // Runs after reloadConfig so the cache is built from the freshly read config.yml rather
        // than the previous copy.
        reloadDisabledWorldNames();

        loadNamed("perks", "perks.yml");
        loadNamed("rarities", "rarities.yml");
        loadNamed("loot_profiles", "loot-profiles.yml");
        loadNamed("names", "names.yml");
        loadNamed("gems", "gems.yml");
        loadNamed("resourcepack","resourcepack.yml");
        loadNamed("structures", "structures.yml");
        loadNamed("variants", "variants.yml");
        loadNamed("bosses", "bosses.yml");
        loadNamed("enchants", "loot/enchants.yml");
    }

    private void loadNamed(String key, String path) {
        // One YamlFile per key is kept across reloads and reloaded in place, so an object returned
        // earlier by file(key) stays the live one.
        YamlFile y = files.computeIfAbsent(key, k -> new YamlFile(plugin, path));
        y.load();
    }

    public FileConfiguration main() {
        return plugin.getConfig();
    }

    public FileConfiguration perks() {
        return require("perks").config();
    }

    public FileConfiguration rarities() {
        return require("rarities").config();
    }

    public FileConfiguration lootProfiles() {
        return require("loot_profiles").config();
    }

    public FileConfiguration enchants() {
        return require("enchants").config();
    }

    public FileConfiguration names() {
        return require("names").config();
    }

    public YamlFile file(String key) {
        return require(key);
    }

    /**
     * Throws until loadAll has registered the key. Calling perks() before the first loadAll fails
     * here.
     */
    private YamlFile require(String key) {
        YamlFile y = files.get(key);
        if (y == null) throw new IllegalStateException("Config file not loaded: " + key);
        return y;
    }

    public boolean debug() {
        return main().getBoolean("plugin.debug", false);
    }

    public String defaultLocale() {
        return main().getString("plugin.default_locale", "en_us");
    }

    public String fallbackLocale() {
        return main().getString("plugin.fallback_locale", "en_us");
    }

    /** Locale fuerzado opcional; vacío/null significa “usar default” */
    public String forcedLocale() {
        return main().getString("plugin.locale", "");
    }

    /** Enable/disable de módulos. Por defecto true si no existe. */
    public boolean moduleEnabled(String moduleId) {
        return main().getBoolean("modules." + moduleId, true);
    }

    /**
     * Returns the raw list from the current config: untrimmed, case as written, blanks included.
     * Membership checks use the normalized cache instead.
     */
    public List<String> disabledWorlds() {
        return main().getStringList("worlds.disabled_worlds");
    }

    /** Devuelve true si el mundo está marcado como deshabilitado en config.yml. */
    public boolean isWorldDisabled(String worldName) {
        // A null name counts as not disabled.
        if (worldName == null) return false;
        return disabledWorldNames.contains(normalizeWorldName(worldName));
    }

    /** Devuelve true si el mundo está marcado como deshabilitado en config.yml. */
    public boolean isWorldDisabled(World world) {
        return world != null && isWorldDisabled(world.getName());
    }

    /** Devuelve true si la ubicación pertenece a un mundo deshabilitado en config.yml. */
    public boolean isWorldDisabled(Location location) {
        return location != null && isWorldDisabled(location.getWorld());
    }

    /** Devuelve true si la entidad está en un mundo deshabilitado en config.yml. */
    public boolean isWorldDisabled(Entity entity) {
        return entity != null && isWorldDisabled(entity.getWorld());
    }

    /**
     * Indica si los perks permanecen activos dentro de los mundos deshabilitados.
     * Por defecto, permanecen activos.
     */
    public boolean perksEnabledInDisabledWorlds() {
        return perksEnabledInDisabledWorlds;
    }

    /** Devuelve true si los perks deben pausarse porque el mundo está deshabilitado. */
    public boolean isPerkWorldDisabled(String worldName) {
        // Pauses only when the flag is false and the world is listed. With the default flag of
        // true this is always false.
        return !perksEnabledInDisabledWorlds() && isWorldDisabled(worldName);
    }

    /** Devuelve true si los perks deben pausarse porque el mundo está deshabilitado. */
    public boolean isPerkWorldDisabled(World world) {
        return !perksEnabledInDisabledWorlds() && isWorldDisabled(world);
    }

    /** Devuelve true si los perks deben pausarse porque la ubicación está en un mundo deshabilitado. */
    public boolean isPerkWorldDisabled(Location location) {
        return !perksEnabledInDisabledWorlds() && isWorldDisabled(location);
    }

    /** Devuelve true si los perks deben pausarse porque la entidad está en un mundo deshabilitado. */
    public boolean isPerkWorldDisabled(Entity entity) {
        return !perksEnabledInDisabledWorlds() && isWorldDisabled(entity);
    }

    private void reloadDisabledWorldNames() {
        Set<String> names = new HashSet<>();
        for (String configuredName : main().getStringList("worlds.disabled_worlds")) {
            // Null and blank entries are dropped so they never match a world.
            if (configuredName == null || configuredName.isBlank()) continue;
            names.add(normalizeWorldName(configuredName));
        }
        disabledWorldNames = Collections.unmodifiableSet(names);
        perksEnabledInDisabledWorlds = main()
                .getBoolean("worlds.perks_enabled_in_disabled_worlds", true);
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the server locale. For example, " World_Nether
     * " and "world_nether" both become "world_nether".
     */
    private String normalizeWorldName(String worldName) {
        return worldName.trim().toLowerCase(Locale.ROOT);
    }

    public FileConfiguration gems() {
        return require("gems").config();
    }

    public FileConfiguration resourcePack() {
        return require("resourcepack").config();
    }

    public FileConfiguration structures() {
        return require("structures").config();
    }

    public FileConfiguration variants() {
        return require("variants").config();
    }

    public FileConfiguration bosses() {
        return require("bosses").config();
    }

    public AnvilMode anvilMode() {
        return AnvilMode.fromConfig(main().getString("anvil.mode", "VANILLA"));
    }
}
