/*
 * Reads the arcane anvil settings from the main config on every call, so a reload takes effect
 * without rebuilding this object. Each getter supplies a default and clamps the value to a usable
 * range.
 */
package draratec.theosis.modules.arcaneanvil;

import java.util.Locale;

import draratec.theosis.config.ConfigService;
import draratec.theosis.util.anvil.AnvilMode;

import org.bukkit.Material;

public final class ArcaneAnvilConfig {

    private final ConfigService config;

    public ArcaneAnvilConfig(ConfigService config) {
        this.config = config;
    }

    public boolean enabled() {
        return config.main().getBoolean("arcane_anvil.enabled", true);
    }

    public boolean active() {
        // Both checks must pass: the feature must be enabled and the configured anvil mode must be
        // ARCANE.
        return enabled() && config.anvilMode() == AnvilMode.ARCANE;
    }

    public int durability() {
        // Values of zero or below become 1.
        return Math.max(1, config.main().getInt("arcane_anvil.durability", 25));
    }

    public double breakChancePerUse() {
        double v = config.main().getDouble("arcane_anvil.break_chance_per_use", 0.12);
        // Clamped into 0..1, so 1.5 reads as 1.0 and -0.2 as 0.0.
        return Math.max(0.0, Math.min(1.0, v));
    }

    public boolean useVanillaBreakAnimation() {
        return config.main().getBoolean("arcane_anvil.use_vanilla_break_animation", true);
    }

    public int extractEnchantCost() {
        return Math.max(0, config.main().getInt("arcane_anvil.xp_costs.extract_enchant", 10));
    }

    public int upgradeGemCost(int outTier, int fallback) {
        // Reads one key per output tier, so tier 3 reads "level_3". The caller's fallback is used
        // when that key is absent, and negative costs become 0.
        return Math.max(0, config.main().getInt("arcane_anvil.xp_costs.upgrade_gem.level_" + outTier, fallback));
    }

    public Material recipeIngredient1() {
        return parseMaterial(config.main().getString("arcane_anvil.recipe.ingredient_1", "ANVIL"), Material.ANVIL);
    }

    public Material recipeIngredient2() {
        return parseMaterial(config.main().getString("arcane_anvil.recipe.ingredient_2", "ENDER_EYE"), Material.ENDER_EYE);
    }

    /**
     * Matches enum names ignoring case and surrounding spaces, so " ender_eye " works. A blank or
     * unknown name falls back instead of throwing.
     */
    private static Material parseMaterial(String raw, Material fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return Material.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
