/*
 * Adjusts anvil results after vanilla has priced them. It rereads its settings from the plugin
 * config on every prepare event, so config edits apply without re-registration. For an accepted
 * event it replaces the result with a copy whose prior-work penalty is scaled. It then scales and
 * optionally caps the level cost, and writes both the cost and the anvil's maximum cost to the
 * inventory. close() detaches it from every event it was registered for.
 */
package draratec.theosis.util;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.Repairable;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Presets de asistencia en yunque:
 * - VANILLA
 * - FRIENDLY
 *
 * FRIENDLY (default) permite el "muy caro" y reduce coste + penalty previo.
 */
public final class AnvilAssistance implements Listener, AutoCloseable {
    /**
     * Kept only to reach getConfig() at event time; no settings are cached.
     */
    private final JavaPlugin plugin;

    public AnvilAssistance(JavaPlugin plugin) { this.plugin = plugin; }
    /**
     * The passed configuration is discarded; settings always come from the plugin's live config.
     */
    public AnvilAssistance(JavaPlugin plugin, FileConfiguration ignored) { this(plugin); }

    /**
     * HIGHEST runs after lower-priority listeners have set the result, so this scales the final
     * vanilla result; the modules' anvil listeners, registered after it at HIGHEST, then set the
     * result and cost of their own operations.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPrepare(PrepareAnvilEvent event) {
        Settings settings = loadSettings();
        if (!settings.enabled()) return;

        AnvilInventory inv = event.getInventory();
        ItemStack left = inv.getItem(0);
        ItemStack right = inv.getItem(1);
        ItemStack result = event.getResult();
        // Nothing is adjusted when the left slot is empty or vanilla produced no result.
        if (left == null || left.getType().isAir() || result == null || result.getType().isAir()) return;

        // An empty right slot counts as a rename, so with affect_rename false pure renames keep
        // vanilla pricing.
        if (!settings.affectRename() && isRenameOnly(right)) return;

        // The event's result is replaced by a modified copy rather than edited in place.
        ItemStack adjusted = result.clone();
        applyPriorPenalty(adjusted, settings.priorPenaltyMultiplier());

        int vanillaCost = Math.max(0, inv.getRepairCost());
        // Example: cost 30 with multiplier 0.5 becomes 15, cost 3 becomes ceil(1.5) = 2, and any
        // positive cost stays at least 1 even with multiplier 0.
        int adjustedCost = scaleCost(vanillaCost, settings.costMultiplier());
        adjustedCost = clampCost(adjustedCost, settings.maxCost());

        event.setResult(adjusted);
        applyInventoryCost(inv, adjustedCost, settings);
    }

    @Override
    public void close() { HandlerList.unregisterAll(this); }

    private Settings loadSettings() {
        FileConfiguration cfg = plugin.getConfig();
        // The master switch returns the disabled settings before any preset is read.
        if (!cfg.getBoolean("anvil_assistance.enabled", true)) return Settings.disabled();

        // A missing or blank preset means FRIENDLY; " vanilla " normalizes to VANILLA and turns
        // adjustment off.
        String preset = normalizePreset(cfg.getString("anvil_assistance.preset", "FRIENDLY"));
        if ("VANILLA".equals(preset)) return Settings.disabled();

        ConfigurationSection section = cfg.getConfigurationSection("anvil_assistance.presets." + preset);
        // An unknown preset name falls back to the FRIENDLY section, and then to the built-in
        // friendly defaults when that section is absent.
        if (section == null) section = cfg.getConfigurationSection("anvil_assistance.presets.FRIENDLY");
        if (section == null) return Settings.friendlyDefaults();

        // Negative multipliers are clamped to 0, and a max_cost of -1 means no cap.
        return new Settings(
                true,
                section.getBoolean("bypass_too_expensive", true),
                Math.max(0.0, section.getDouble("cost_multiplier", 0.50)),
                Math.max(0.0, section.getDouble("prior_penalty_multiplier", 0.25)),
                section.getInt("max_cost", -1),
                section.getBoolean("affect_rename", true)
        );
    }

    private static String normalizePreset(String raw) {
        if (raw == null || raw.isBlank()) return "FRIENDLY";
        return raw.trim().toUpperCase(Locale.ROOT);
    }

    private static boolean isRenameOnly(ItemStack right) { return right == null || right.getType().isAir(); }

    private static void applyPriorPenalty(ItemStack result, double multiplier) {
        ItemMeta meta = result.getItemMeta();
        if (!(meta instanceof Repairable repairable)) return;

        int vanillaPenalty = Math.max(0, repairable.getRepairCost());
        // Example: penalty 7 with 0.25 gives round(1.75) = 2, while penalty 1 gives round(0.25) =
        // 0, which wipes the prior-work penalty entirely.
        int adjustedPenalty = scalePenalty(vanillaPenalty, multiplier);
        repairable.setRepairCost(adjustedPenalty);
        result.setItemMeta(meta);
    }

    private static int scaleCost(int vanillaCost, double multiplier) {
        if (vanillaCost <= 0) return 0;
        return Math.max(1, (int) Math.ceil(vanillaCost * multiplier));
    }

    private static int scalePenalty(int vanillaPenalty, double multiplier) {
        if (vanillaPenalty <= 0) return 0;
        // round, not ceil
        return Math.max(0, (int) Math.round(vanillaPenalty * multiplier));
    }

    private static int clampCost(int cost, int maxCost) {
        // A negative maxCost means uncapped; otherwise, for example, cost 50 with max_cost 30
        // becomes 30.
        if (maxCost < 0) return Math.max(0, cost);
        return Math.max(0, Math.min(cost, maxCost));
    }

    private static void applyInventoryCost(AnvilInventory inv, int adjustedCost, Settings settings) {
        // The maximum is set before the cost, so the new cost is written against the raised
        // ceiling.
        int maxCost = resolveMaximumRepairCost(adjustedCost, settings);

        // Not every server supports this; guard with Throwable.
        try { inv.setMaximumRepairCost(maxCost); } catch (Throwable ignored) { }

        try { inv.setRepairCost(adjustedCost); } catch (Throwable ignored) { }
    }

    // Cap minimo de 40 niveles.
    private static int resolveMaximumRepairCost(int adjustedCost, Settings settings) {
        // Without bypass the ceiling is 40, or the adjusted cost when that is larger, for example
        // 55 gives 55.
        if (!settings.bypassTooExpensive()) return Math.max(40, adjustedCost);

        // If configured max_cost is negative, do not impose an extra ceiling here.
        if (settings.maxCost() < 0) return Integer.MAX_VALUE;
        // With bypass and max_cost 30 the ceiling is 40, and with max_cost 60 it is 60.
        return Math.max(40, settings.maxCost());
    }

    private record Settings(
            boolean enabled,
            boolean bypassTooExpensive,
            double costMultiplier,
            double priorPenaltyMultiplier,
            int maxCost,
            boolean affectRename
    ) {
        /**
         * Only enabled is read by onPrepare, so the other values here are never used.
         */
        private static Settings disabled() {
            return new Settings(false, false, 1.0, 1.0, 39, true);
        }
        private static Settings friendlyDefaults() {
            // Mirrors the defaults that loadSettings supplies for a FRIENDLY section with no keys.
            return new Settings(true, true, 0.50, 0.25, -1, true);
        }
    }
}
