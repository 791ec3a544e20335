/*
 * Reads the vanilla mob drop section of the plugin config once into an immutable holder of three
 * gate flags and one drop rule per dimension. load combines the global loot switches with the
 * section's own switch and builds each rule through readRule. readRule clamps the chance and reads
 * both rarity bounds through readRarity, logging a warning but keeping a usable value on bad
 * input. Callers then read the flags and pick a rule by world environment with ruleFor.
 */
package draratec.theosis.modules.loot;

import java.util.Locale;
import java.util.logging.Logger;

import draratec.theosis.core.Rarity;

import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

final class VanillaMobDropSettings {
    /**
     * Prefix for the dimension keys, e.g. loot.vanilla_mob_drops.nether.chance_percent.
     */
    private static final String ROOT = "loot.vanilla_mob_drops";

    private final boolean enabled;
    private final boolean requirePlayerKill;
    private final boolean hostileOnly;
    private final boolean allowSpawnerMobs;
    private final VanillaMobDropRule overworld;
    private final VanillaMobDropRule nether;
    private final VanillaMobDropRule end;

    private VanillaMobDropSettings(
            boolean enabled,
            boolean requirePlayerKill,
            boolean hostileOnly,
            boolean allowSpawnerMobs,
            VanillaMobDropRule overworld,
            VanillaMobDropRule nether,
            VanillaMobDropRule end) {
        this.enabled = enabled;
        this.requirePlayerKill = requirePlayerKill;
        this.hostileOnly = hostileOnly;
        this.allowSpawnerMobs = allowSpawnerMobs;
        this.overworld = overworld;
        this.nether = nether;
        this.end = end;
    }

    static VanillaMobDropSettings load(FileConfiguration config, Logger logger) {
        // The feature is on only if all three switches are true; each defaults to true, so a
        // missing key never disables it, but false in any one does.
        boolean enabled = config.getBoolean("loot.enabled", true)
                && config.getBoolean("loot.apply_to_mobs", true)
                && config.getBoolean(ROOT + ".enabled", true);
        return new VanillaMobDropSettings(
                enabled,
                config.getBoolean(ROOT + ".require_player_kill", true),
                config.getBoolean(ROOT + ".hostile_only", true),
                config.getBoolean(ROOT + ".allow_spawner_mobs", false),
                readRule(config, logger, "overworld", 1.5D, Rarity.COMMON, Rarity.RARE),
                readRule(config, logger, "nether", 0.8D, Rarity.UNCOMMON, Rarity.EPIC),
                readRule(config, logger, "end", 0.4D, Rarity.RARE, Rarity.MYTHIC)
        );
    }

    private static VanillaMobDropRule readRule(
            FileConfiguration config,
            Logger logger,
            String dimension,
            double defaultChance,
            Rarity defaultMin,
            Rarity defaultMax) {
        String path = ROOT + "." + dimension;
        double configuredChance = config.getDouble(path + ".chance_percent", defaultChance);
        // Clamps to 0..100: a configured 150 becomes 100 and -5 becomes 0, and the differing
        // values trigger the warning below; in-range values pass silently.
        double chance = Math.max(0.0D, Math.min(100.0D, configuredChance));
        if (Double.compare(chance, configuredChance) != 0) {
            logger.warning("[Loot] " + path + ".chance_percent must be between 0 and 100; using " + chance + ".");
        }

        Rarity min = readRarity(config, logger, path + ".min_rarity", defaultMin);
        Rarity max = readRarity(config, logger, path + ".max_rarity", defaultMax);
        // Ordinals are compared only to warn; min and max reach VanillaMobDropRule as read.
        if (min.ordinal() > max.ordinal()) {
            logger.warning("[Loot] " + path + " has min_rarity above max_rarity; the range was normalized.");
        }
        return new VanillaMobDropRule(chance, min, max);
    }

    private static Rarity readRarity(FileConfiguration config, Logger logger, String path, Rarity fallback) {
        String raw = config.getString(path, fallback.name());
        if (raw != null) {
            try {
                // Trimming and upper-casing with Locale.ROOT lets " rare " match RARE whatever the
                // server's default locale.
                return Rarity.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Reached on a null value or a name matching no Rarity constant; the fallback is the
        // dimension default from readRule.
        logger.warning("[Loot] Invalid rarity at " + path + "; using " + fallback.name() + ".");
        return fallback;
    }

    boolean enabled() {
        return this.enabled;
    }

    boolean requirePlayerKill() {
        return this.requirePlayerKill;
    }

    boolean hostileOnly() {
        return this.hostileOnly;
    }

    boolean allowSpawnerMobs() {
        return this.allowSpawnerMobs;
    }

    VanillaMobDropRule ruleFor(World.Environment environment) {
        return switch (environment) {
            case NETHER -> this.nether;
            case THE_END -> this.end;
            // CUSTOM worlds share the overworld rule.
            case NORMAL, CUSTOM -> this.overworld;
        };
    }
}
