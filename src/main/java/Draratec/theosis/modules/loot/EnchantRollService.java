/*
 * Rolls random enchantments onto loot items. The loot profile sets how many, the item's material
 * sets the candidates, blacklisted keys are removed, and each level is weighted toward the top of
 * a rarity or profile range, then capped per enchantment. Settings come from loot/enchants.yml in
 * the plugin data folder; they are read at construction and again on reload, and the helpers read
 * them from fields. applyUnsafeEnchants drives the flow: getCandidates builds the pool,
 * isBlacklisted filters it, candidates that conflict with chosen ones are skipped, and
 * rollEnchantLevel picks each level.
 */
package draratec.theosis.modules.loot;

import java.util.Collections;
import java.util.Random;
import java.util.Set;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.util.EnchantmentLimits;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

/**
 * Slår slumpmässigt antal (enligt profil) och applicerar enchantments via addUnsafeEnchantment(...)
 * med respekt för konfigurerade caps.
 */
public final class EnchantRollService {

    private final TheosisPlugin plugin;

    /**
     * The whole loaded YAML, kept so that per-enchantment caps can be looked up through
     * EnchantmentLimits.
     */
    private YamlConfiguration limitsConfig;

    // Config-backed data
    private boolean configEnabled = true;
    /**
     * Replaced on each load by global_max_level, raised to at least 1.
     */
    private int globalMaxLevel = 10; // fallback
    /**
     * Filled from the caps section with upper-cased keys; a value below 1 becomes 1, and a missing
     * value becomes globalMaxLevel.
     */
    private final java.util.Map<String, Integer> enchantCaps = new java.util.HashMap<>();
    /**
     * Upper-cased so entries match the upper-cased result of enchantKey.
     */
    private final java.util.Set<String> blacklistKeys = new java.util.HashSet<>();

    public EnchantRollService(TheosisPlugin plugin) {
        this.plugin = plugin;
        // The config is read during construction, so the plugin's data folder and bundled
        // resources must already be usable.
        loadConfig();
    }

    public void reload() { loadConfig(); }

    private void loadConfig() {
        // Cleared first so that keys removed from the file do not survive a reload.
        enchantCaps.clear();
        blacklistKeys.clear();
        String path = "loot/enchants.yml";
        java.io.File file = new java.io.File(plugin.getDataFolder(), path);
        // Copies the bundled default only when no file exists; false keeps an edited file from
        // being overwritten.
        if (!file.exists()) plugin.saveResource(path, false);
        org.bukkit.configuration.file.YamlConfiguration y = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(file);
        limitsConfig = y;

        configEnabled = y.getBoolean("enabled", true);
        // A value of 0 or below becomes 1, so the fallback cap is always positive.
        globalMaxLevel = Math.max(1, y.getInt("global_max_level", 10));
        if (y.isConfigurationSection("caps")) {
            for (String key : y.getConfigurationSection("caps").getKeys(false)) {
                // Example: caps.sharpness of 0 becomes 1, and a key with no integer value takes
                // globalMaxLevel.
                int cap = Math.max(1, y.getInt("caps."+key, globalMaxLevel));
                enchantCaps.put(key.toUpperCase(java.util.Locale.ROOT), cap);
            }
        }
        // A missing blacklist gives an empty list, so nothing is added.
        for (String s : y.getStringList("blacklist")) {
            if (s != null && !s.isBlank()) blacklistKeys.add(s.toUpperCase(java.util.Locale.ROOT));
        }
        plugin.getLogger().info("[Loot] Enchants config loaded: caps=" + enchantCaps.size()
                + ", blacklist=" + blacklistKeys.size() + ", globalMax=" + globalMaxLevel);
    }

    /**
     * Applicerar unsafe-enchants enligt profilens antal/nivå.
     */
    public void applyUnsafeEnchants(ItemStack item, LootProfile profile, Random rng) {
        // A null rarity makes rollEnchantLevel use the profile's level range.
        applyUnsafeEnchants(item, profile, rng, null);
    }

    // Rarity-styrda nivåer
    public void applyUnsafeEnchants(ItemStack item, LootProfile profile, Random rng, draratec.theosis.core.Rarity rarity) {
        if (item == null || item.getType().isAir()) return;
        if (profile == null) return;

        // The roll comes from the profile's count range; a negative result is treated as zero, and
        // zero applies nothing.
        final int count = Math.max(0, profile.enchantCountRange().clampRoll(rng));
        if (count <= 0) return;

        // Collected into an ArrayList because the shuffle below needs a mutable list.
        java.util.List<Enchantment> candidates = getCandidates(item).stream()
                .filter(java.util.Objects::nonNull)
                .filter(e -> !isBlacklisted(e))
                .collect(java.util.stream.Collectors.toCollection(java.util.ArrayList::new));
        if (candidates.isEmpty()) return;
        // Shuffling decides which candidates are tried first, so the ones kept when count is
        // smaller than the pool are random.
        Collections.shuffle(candidates, rng);

        int applied = 0;
        java.util.List<Enchantment> chosen = new java.util.ArrayList<>();
        // The loop can end with fewer than count enchantments if conflicts or zero levels use up
        // the candidates.
        for (Enchantment ench : candidates) {
            if (applied >= count) break;
            // undvik konflikter
            boolean conflicts = false;
            for (Enchantment c : chosen) {
                // Checked in both directions, so a conflict declared on only one side still
                // excludes the candidate.
                if (ench.conflictsWith(c) || c.conflictsWith(ench)) { conflicts = true; break; }
            }
            if (conflicts) continue;

            // Slå nivå: om rarity är angiven, styr intervall utifrån rarity-baserade spann
            int lvl = rollEnchantLevel(profile, rng, ench, rarity);
            // A level of zero means no valid range remained; the candidate is skipped and does not
            // count toward the total.
            if (lvl <= 0) continue;

            // addUnsafeEnchantment skips Bukkit's level and item-type checks, so levels above
            // vanilla limits are kept.
            item.addUnsafeEnchantment(ench, lvl);
            chosen.add(ench);
            applied++;
        }
    }

    // =========================
// Helpers
// =========================

    private int rollEnchantLevel(LootProfile profile, Random rng, Enchantment ench, draratec.theosis.core.Rarity rarity) {
        int min = 1, max = 1;
        if (rarity != null) {
            // Each rarity has a fixed band, for example RARE gives 3 to 5; any other rarity falls
            // back to the profile's range.
            switch (rarity) {
                case COMMON -> {
                    min = 1;
                    max = 2;
                }
                case UNCOMMON -> {
                    min = 2;
                    max = 3;
                }
                case RARE -> {
                    min = 3;
                    max = 5;
                }
                case EPIC -> {
                    min = 5;
                    max = 8;
                }
                case MYTHIC -> {
                    min = 8;
                    max = 10;
                }
                default -> {
                    min = profile.enchantLevelRange().min();
                    max = profile.enchantLevelRange().max();
                }
            }
        } else {
            min = profile.enchantLevelRange().min();
            max = profile.enchantLevelRange().max();
        }
        // A reversed profile range such as 5..2 is swapped to 2..5.
        if (min > max) {
            int t = min;
            min = max;
            max = t;
        }

        // The cap can pull the range down. Example: EPIC on MENDING gives 5..8, the cap of 1 makes
        // max 1, and min is then lowered to 1.
        int cap = getConfiguredEnchantCap(ench);
        max = Math.min(max, cap);
        if (min > max) min = max;

        // A non-positive bound (from a profile range or a cap of zero or less) returns 0, which
        // the caller treats as a skip.
        if (min <= 0 || max <= 0) return 0;

        int total = 0;
        java.util.List<Integer> levels = new java.util.ArrayList<>();
        java.util.List<Integer> weights = new java.util.ArrayList<>();
        // Weights rise by one per level, favouring higher levels. For 3..5 the weights are 1, 2, 3
        // with a total of 6.
        for (int lvl = min; lvl <= max; lvl++) {
            int w = (lvl - min + 1);
            levels.add(lvl);
            weights.add(w);
            total += w;
        }
        if (levels.isEmpty() || total <= 0) return 0;

        // Continuing the 3..5 example, r is 0 to 5: 0 gives level 3, 1 to 2 give level 4, and 3 to
        // 5 give level 5. The total is always positive here.
        int r = rng.nextInt(total);
        int acc = 0;
        for (int i = 0; i < levels.size(); i++) {
            acc += weights.get(i);
            if (r < acc) {
                int rolled = levels.get(i);
                return Math.max(1, Math.min(rolled, cap));
            }
        }
        // Because r is below the total, the loop returns first; this line returns the highest
        // level otherwise.
        int rolled = levels.get(levels.size() - 1);
        return Math.max(1, Math.min(rolled, cap));
    }

    private boolean isBlacklisted(Enchantment ench) {
        // When enabled is false the blacklist is ignored, but caps still apply.
        if (!configEnabled) return false;
        String key = enchantKey(ench);
        return blacklistKeys.contains(key);
    }

    private int getConfiguredEnchantCap(Enchantment ench) {
        // Passes the loaded YAML to EnchantmentLimits, with defaultCap as the fallback value.
        return EnchantmentLimits.configuredCap(limitsConfig, ench, defaultCap(ench));
    }

    /** Rimliga standard-caps om ingen cap finns i konfigurationen. */
    private int defaultCap(Enchantment ench) {
        // Single-level enchantments get a cap of 1; every other enchantment gets 10.
        if (ench == Enchantment.MENDING) return 1;
        if (ench == Enchantment.INFINITY) return 1;
        if (ench == Enchantment.SILK_TOUCH) return 1;
        if (ench == Enchantment.AQUA_AFFINITY) return 1;
        if (ench == Enchantment.FLAME) return 1;
        if (ench == Enchantment.MULTISHOT) return 1;
        if (ench == Enchantment.CHANNELING) return 1;
        if (ench == Enchantment.BINDING_CURSE) return 1;
        if (ench == Enchantment.VANISHING_CURSE) return 1;
        return 10; // mjukare default än Vanilla, men underordnat konfigurationen
    }

    private String enchantKey(Enchantment ench) {
        // Försök få "SHARPNESS" etc.
        try {
            // The key path, e.g. "sharpness", upper-cased to match blacklist entries; any failure
            // falls back to the upper-cased legacy name.
            return ench.getKey().getKey().toUpperCase(java.util.Locale.ROOT);
        } catch (Throwable ignored) {
            return ench.getName().toUpperCase(java.util.Locale.ROOT);
        }
    }

    /**
     * Samlar rimliga kandidater beroende på item-typ.
     * - Vapen: sharpness/smite/bane/fire/looting/knockback/sweeping
     * - Rustning: protection & friends + binding/vanishing
     * - Pick/Spade/Hacka: efficiency/fortune/silk
     * - Alltid: generisk set (unbreaking/mending)
     */
    private Set<Enchantment> getCandidates(ItemStack item) {
        // Branches match on the material's name suffix or on an exact name; a material that
        // matches none gets only the two generic enchantments.
        Material m = item.getType();
        String n = m.name();
        // A set, so an enchantment added twice is kept once, as with the shield branch.
        Set<Enchantment> out = new java.util.HashSet<>();

        // Generiska
        addIfPresent(out, Enchantment.UNBREAKING);
        addIfPresent(out, Enchantment.MENDING);

        // Vapen
        if (n.endsWith("_SWORD")) {
            addIfPresent(out, Enchantment.SHARPNESS);
            addIfPresent(out, Enchantment.SMITE);
            addIfPresent(out, Enchantment.BANE_OF_ARTHROPODS);
            addIfPresent(out, Enchantment.FIRE_ASPECT);
            addIfPresent(out, Enchantment.LOOTING);
            addIfPresent(out, Enchantment.KNOCKBACK);
            addIfPresent(out, Enchantment.SWEEPING_EDGE);
        } else if (n.endsWith("_AXE")) {
            addIfPresent(out, Enchantment.SHARPNESS);
            addIfPresent(out, Enchantment.SMITE);
            addIfPresent(out, Enchantment.BANE_OF_ARTHROPODS);
            addIfPresent(out, Enchantment.EFFICIENCY);
            addIfPresent(out, Enchantment.FORTUNE);
            addIfPresent(out, Enchantment.SILK_TOUCH);
        } else if (n.endsWith("_PICKAXE") || n.endsWith("_SHOVEL") || n.endsWith("_HOE")) {
            addIfPresent(out, Enchantment.EFFICIENCY);
            addIfPresent(out, Enchantment.FORTUNE);
            addIfPresent(out, Enchantment.SILK_TOUCH);
        }

        // Rustning
        else if (n.endsWith("_HELMET")) {
            addIfPresent(out, Enchantment.PROTECTION);
            addIfPresent(out, Enchantment.BLAST_PROTECTION);
            addIfPresent(out, Enchantment.FIRE_PROTECTION);
            addIfPresent(out, Enchantment.PROJECTILE_PROTECTION);
            addIfPresent(out, Enchantment.RESPIRATION);
            addIfPresent(out, Enchantment.AQUA_AFFINITY);
            addIfPresent(out, Enchantment.BINDING_CURSE);
            addIfPresent(out, Enchantment.VANISHING_CURSE);
        } else if (n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS")) {
            addIfPresent(out, Enchantment.PROTECTION);
            addIfPresent(out, Enchantment.BLAST_PROTECTION);
            addIfPresent(out, Enchantment.FIRE_PROTECTION);
            addIfPresent(out, Enchantment.PROJECTILE_PROTECTION);
            addIfPresent(out, Enchantment.THORNS);
            addIfPresent(out, Enchantment.BINDING_CURSE);
            addIfPresent(out, Enchantment.VANISHING_CURSE);
        } else if (n.endsWith("_BOOTS")) {
            addIfPresent(out, Enchantment.PROTECTION);
            addIfPresent(out, Enchantment.BLAST_PROTECTION);
            addIfPresent(out, Enchantment.FIRE_PROTECTION);
            addIfPresent(out, Enchantment.PROJECTILE_PROTECTION);
            addIfPresent(out, Enchantment.FEATHER_FALLING);
            addIfPresent(out, Enchantment.DEPTH_STRIDER);
            addIfPresent(out, Enchantment.FROST_WALKER);
            addIfPresent(out, Enchantment.SOUL_SPEED);
            addIfPresent(out, Enchantment.BINDING_CURSE);
            addIfPresent(out, Enchantment.VANISHING_CURSE);
        }

        // Ranged + spec
        else if (n.equals("BOW")) {
            addIfPresent(out, Enchantment.POWER);
            addIfPresent(out, Enchantment.PUNCH);
            addIfPresent(out, Enchantment.FLAME);
            addIfPresent(out, Enchantment.INFINITY);
        } else if (n.equals("CROSSBOW")) {
            addIfPresent(out, Enchantment.QUICK_CHARGE);
            addIfPresent(out, Enchantment.MULTISHOT);
            addIfPresent(out, Enchantment.PIERCING);
        } else if (n.equals("TRIDENT")) {
            addIfPresent(out, Enchantment.IMPALING);
            addIfPresent(out, Enchantment.LOYALTY);
            addIfPresent(out, Enchantment.CHANNELING);
            addIfPresent(out, Enchantment.RIPTIDE);
        } else if (n.endsWith("_SPEAR")) {
            addIfPresent(out, Enchantment.SHARPNESS);
            addIfPresent(out, Enchantment.SMITE);
            addIfPresent(out, Enchantment.BANE_OF_ARTHROPODS);
            addIfPresent(out, Enchantment.FIRE_ASPECT);
            addIfPresent(out, Enchantment.LOOTING);
            addIfPresent(out, Enchantment.KNOCKBACK);
            // Looked up by its minecraft key because it has no constant here; if the lookup finds
            // nothing, no enchantment is added.
            addByMinecraftKey(out, "lunge");
        } else if (n.equals("MACE")) {
            addIfPresent(out, Enchantment.SHARPNESS);
            addIfPresent(out, Enchantment.SMITE);
            addIfPresent(out, Enchantment.BANE_OF_ARTHROPODS);
            addIfPresent(out, Enchantment.DENSITY);
            addIfPresent(out, Enchantment.BREACH);
            addIfPresent(out, Enchantment.WIND_BURST);
        } else if (n.equals("SHIELD")) {
            addIfPresent(out, Enchantment.UNBREAKING);
            addIfPresent(out, Enchantment.MENDING);
        }

        return out;
    }

    private void addIfPresent(Set<Enchantment> set, Enchantment ench) {
        // Null constants are skipped so the pool never holds null.
        if (ench != null) set.add(ench);
    }

    private void addByMinecraftKey(Set<Enchantment> set, String key) {
        if (key == null || key.isBlank()) return;
        try {
            // The key is lower-cased for NamespacedKey.minecraft; any exception is swallowed, so a
            // failed lookup leaves the set unchanged.
            Enchantment ench = Enchantment.getByKey(org.bukkit.NamespacedKey.minecraft(key.toLowerCase(java.util.Locale.ROOT)));
            if (ench != null) set.add(ench);
        } catch (Throwable ignored) {
        }
    }
}
