/*
 * Carries a perk item's stored rolls from one perk level to the next, reading and writing them in
 * the item's persistent data container. update picks the stats by perk id, and upgradeRange maps
 * each stored roll from the old level's configured range onto the next level's range. The
 * max-health perk instead adds a flat heart bonus under a cap. The meta is written back to the
 * item only after a recognised perk was handled.
 */
package draratec.theosis.modules.chiselarcane;

import draratec.theosis.config.ConfigService;
import draratec.theosis.util.PersistentDataNumbers;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

final class PerkUpgradeStats {

    private PerkUpgradeStats() {
    }

    /**
     * oldLevel is the level before the upgrade, and the next level's settings are read as oldLevel
     * + 1. Every config key starts with perks.registry.<perkId>.settings.
     */
    static void update(ItemStack is, String perkId, int oldLevel, ConfigService config, Plugin plugin) {
        ItemMeta meta = is.getItemMeta();
        if (meta == null) return;

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String base = "perks.registry." + perkId + ".settings.";

        switch (perkId) {
            case "theosis:lifesteal_absorb" -> {
                upgradeRange(pdc, plugin, config, base, oldLevel, "lifesteal_absorb_pct", "steal_pct", 4.0, 8.0, 0.5, false);
                upgradeRange(pdc, plugin, config, base, oldLevel, "lifesteal_absorb_chance", "proc_chance", 20.0, 35.0, 1.0, false);
            }

            case "theosis:crit_axe" -> {
                upgradeRange(pdc, plugin, config, base, oldLevel, "crit_axe_chance", "crit_chance", 10.0, 20.0, 1.0, true);
                upgradeRange(pdc, plugin, config, base, oldLevel, "crit_axe_damage", "crit_damage", 100.0, 250.0, 1.0, true);
            }

            case "theosis:max_health" -> {
                NamespacedKey key = new NamespacedKey(plugin, "max_health_piece_hearts");
                Double value = PersistentDataNumbers.getDouble(pdc, key);
                // Only pieces that already carry a positive heart value are raised. For example,
                // 3.0 with level_bonus_hearts 1.0 and a cap of 5.0 gives 4.0, and 4.5 gives 5.0. A
                // negative configured cap is lifted to 0 so the clamp range stays valid.
                if (value != null && value > 0.0) {
                    double hearts = config.perks().getDouble(base + "level_bonus_hearts", 0.0);
                    double cap = Math.max(0.0, config.perks().getDouble(base + "piece_hearts_hard_cap", 5.0));
                    pdc.set(key, PersistentDataType.DOUBLE, Math.clamp(value + hearts, 0.0, cap));
                }
            }

            // Unknown perk ids return before setItemMeta, so the item is left untouched.
            default -> {
                return;
            }
        }

        is.setItemMeta(meta);
    }

    private static void upgradeRange(
            PersistentDataContainer pdc,
            Plugin plugin,
            ConfigService config,
            String base,
            int oldLevel,
            String key,
            String settingBase,
            double defaultMin,
            double defaultMax,
            double roll,
            boolean integerStorage
    ) {
        NamespacedKey nsKey = new NamespacedKey(plugin, key);
        Double stored = PersistentDataNumbers.getDouble(pdc, nsKey);
        // A stat that was never rolled on this item stays absent and is not created.
        if (stored == null) return;

        FileConfiguration cfg = config.perks();
        double oldMin = cfg.getDouble(base + "level" + oldLevel + "_" + settingBase + "_min", defaultMin);
        double oldMax = Math.max(oldMin, cfg.getDouble(base + "level" + oldLevel + "_" + settingBase + "_max", defaultMax));
        double newMin = cfg.getDouble(base + "level" + (oldLevel + 1) + "_" + settingBase + "_min", defaultMin);
        double newMax = cfg.getDouble(base + "level" + (oldLevel + 1) + "_" + settingBase + "_max", defaultMax);

        // Only crit damage has a hard cap, and it applies to both ranges, so a roll sitting at the
        // cap keeps top quality.
        if (settingBase.equals("crit_damage")) {
            double hardCap = cfg.getDouble(base + "crit_damage_hard_cap", 400.0);
            oldMax = Math.max(oldMin, Math.min(oldMax, hardCap));
            newMax = Math.min(newMax, hardCap);
        }
        newMax = Math.max(newMin, newMax);

        // Keep the roll's relative position in the old range when mapping it onto the next level's range.
        double quality = oldMax > oldMin ? Math.clamp((stored - oldMin) / (oldMax - oldMin), 0.0, 1.0) : 0.0;
        // The mapped value is snapped to the roll step and clamped into the new range. For
        // example, old 4..8, new 6..12, stored 5 and step 0.5 give quality 0.25, raw 7.5, 15
        // steps, so 7.5 is stored. A zero-width old range gives the new minimum.
        double upgraded = Math.clamp(Math.round((newMin + quality * (newMax - newMin)) / roll) * roll, newMin, newMax);

        if (integerStorage) {
            pdc.set(nsKey, PersistentDataType.INTEGER, (int) Math.round(upgraded));
        } else {
            pdc.set(nsKey, PersistentDataType.DOUBLE, upgraded);
        }
    }
}
