/*
 * Builds one loot profile per world environment (overworld, nether, end) from YAML files under the
 * plugin data folder and indexes them by lowercase id. Each file is copied from the jar on first
 * use, and the jar copy is then attached as configuration defaults before values are read. Missing
 * keys fall back to the hard-coded defaults passed to each getter. Lookups return null until
 * loadAll has run, and loadAll rebuilds the map from scratch. forCommand keeps the environment's
 * own rarity, perk and socket settings but widens its materials to every enabled profile's list.
 */
package draratec.theosis.modules.loot;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.core.Rarity;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class LootProfileService {

    private final TheosisPlugin plugin;
    /**
     * Keys are always stored lowercased, so lookups must lowercase too; a profile that failed to
     * load simply has no entry.
     */
    private final Map<String, LootProfile> byId = new HashMap<>();

    public LootProfileService(TheosisPlugin plugin) {
        this.plugin = plugin;
    }

    public void loadAll() {
        // Cleared first so a reload replaces every profile instead of keeping entries from the
        // previous load.
        byId.clear();
        loadProfile("overworld");
        loadProfile("nether");
        loadProfile("end");
    }

    public LootProfile get(String id) {
        // A null id throws from toLowerCase; an unknown id returns null.
        return byId.get(id.toLowerCase(Locale.ROOT));
    }

    public LootProfile byWorldEnvironment(World.Environment env) {
        return switch (env) {
            case NORMAL -> get("overworld");
            case NETHER -> get("nether");
            case THE_END -> get("end");
            // Any other environment, such as CUSTOM, is served by the overworld profile.
            default -> get("overworld");
        };
    }

    /**
     * Alcance del comando: rareza/perk/socket gobernados por el perfil del entorno indicado,
     * y materiales = unión de todos los grupos materials habilitados (global).
     */
    public LootProfile forCommand(World.Environment environment) {
        LootProfile base = byWorldEnvironment(environment);
        // A missing or disabled base is returned unchanged, so callers still see null or the
        // disabled flag.
        if (base == null || !base.enabled()) return base;
        // Example: enabled overworld {IRON_SWORD} and nether {GOLDEN_AXE} with a disabled end
        // {ELYTRA} give {IRON_SWORD, GOLDEN_AXE}. The base itself is enabled here, so its own
        // materials are always part of the union.
        Set<Material> merged = EnumSet.noneOf(Material.class);
        for (LootProfile p : byId.values()) {
            if (!p.enabled()) continue;
            merged.addAll(p.allowedMaterials());
        }
        return base.withAllowedMaterials(merged);
    }

    private void loadProfile(String id) {
        String path = "loot/" + id + ".yml";
        File f = new File(plugin.getDataFolder(), path);
        // With replace set to false, an existing user file is never overwritten; the jar copy is
        // written only when the file is absent.
        if (!f.exists()) plugin.saveResource(path, false);
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);

        // defaults desde jar
        try (InputStream in = plugin.getResource(path)) {
            if (in != null) {
                YamlConfiguration def = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
                // The jar copy becomes the defaults layer beneath the user's file.
                cfg.setDefaults(def);
            }
        } catch (Exception ignored) {}

        boolean enabled = cfg.getBoolean("enabled", true);

        // min and max are passed through as read; nothing here checks that min is not above max.
        LootProfile.IntRange theosisPerChest = new LootProfile.IntRange(
                cfg.getInt("theosis_items_per_chest.min", 1),
                cfg.getInt("theosis_items_per_chest.max", 2)
        );

        LootProfile.IntRange enchantLevels = new LootProfile.IntRange(
                cfg.getInt("enchant_levels.min", 1),
                cfg.getInt("enchant_levels.max", 3)
        );

        LootProfile.IntRange enchantCount = new LootProfile.IntRange(
                cfg.getInt("enchant_count.min", 1),
                cfg.getInt("enchant_count.max", 2)
        );

        boolean injectWhenNoEligible = cfg.getBoolean("inject_when_no_eligible", false);
        LootProfile.IntRange injectAmount = new LootProfile.IntRange(
                cfg.getInt("inject_amount.min", 1),
                cfg.getInt("inject_amount.max", 1)
        );

        // Each rarity gets a weight even when the section is absent. Missing entries become 0 and
        // negatives are clamped, so -5 becomes 0.
        EnumMap<Rarity, Integer> weights = new EnumMap<>(Rarity.class);
        ConfigurationSection rw = cfg.getConfigurationSection("rarity_weights");
        for (Rarity r : Rarity.values()) {
            int def = 0;
            int v = (rw != null) ? rw.getInt(r.name(), def) : def;
            weights.put(r, Math.max(0, v));
        }

        EnumMap<Rarity, LootProfile.IntRange> perks = new EnumMap<>(Rarity.class);
        ConfigurationSection pr = cfg.getConfigurationSection("perk_count_by_rarity");
        for (Rarity r : Rarity.values()) {
            // A rarity with no subsection of its own gets exactly one perk (1..1). Subsection
            // names must match the enum constant name as written.
            int min = 1, max = 1;
            if (pr != null && pr.isConfigurationSection(r.name())) {
                min = pr.getInt(r.name() + ".min", 1);
                max = pr.getInt(r.name() + ".max", 1);
            }
            perks.put(r, new LootProfile.IntRange(min, max));
        }

        EnumMap<Rarity, LootProfile.IntRange> sockets = new EnumMap<>(Rarity.class);
        ConfigurationSection sr = cfg.getConfigurationSection("socket_count_by_rarity");
        for (Rarity r : Rarity.values()) {
            // The socket default is 0..1 when the rarity has no subsection.
            int min = 0, max = 1;
            if (sr != null && sr.isConfigurationSection(r.name())) {
                min = sr.getInt(r.name() + ".min", 0);
                max = sr.getInt(r.name() + ".max", 1);
            }
            sockets.put(r, new LootProfile.IntRange(min, max));
        }

        Set<Material> allowed = new HashSet<>();
        // Entries are trimmed and uppercased before enum lookup, so " iron_sword " becomes
        // IRON_SWORD. Unknown names are silently dropped, which can leave the set empty.
        for (String s : cfg.getStringList("allowed_materials")) {
            if (s == null) continue;
            try {
                allowed.add(Material.valueOf(s.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {}
        }

        LootProfile profile = new LootProfile(
                id,
                enabled,
                theosisPerChest,
                enchantLevels,
                enchantCount,
                injectWhenNoEligible,
                injectAmount,
                weights,
                perks,
                sockets,
                allowed
        );

        // This replaces any earlier profile with the same id.
        byId.put(id.toLowerCase(Locale.ROOT), profile);
        plugin.getLogger().info("[Loot] Perfil '" + id + "' cargado. allowed=" + allowed.size() + ", inject=" + injectWhenNoEligible);
    }
}
