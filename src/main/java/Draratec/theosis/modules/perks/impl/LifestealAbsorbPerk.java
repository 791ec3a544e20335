/*
 * Rolls a steal percentage and a proc chance once per weapon, stores them on the item, and fills
 * them into the perk's lore line. buildLoreLine takes the localized text from PerkType, then
 * readOrRollStats either returns the two numbers already in the item's persistent data or rolls
 * them from per-level config ranges, writes them back and re-applies the meta. The level for those
 * config keys comes from getPerkLevel, falling back to the lore level. rollStep keeps the steal on
 * half-percent steps and trim formats both numbers for display.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.Rarity;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.api.PerkType;
import draratec.theosis.util.PersistentDataNumbers;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Weapon perk: lifesteal (Absorption)
 *
 * <ul>
 *   <li>Random steal percentage + proc chance are rolled per item (once) and baked in lore</li>
 * </ul>
 *
 * <p>PDC keys (stored on the item):
 * <ul>
 *   <li>lifesteal_absorb_pct (double) • the steal percentage</li>
 *   <li>lifesteal_absorb_chance (double) • the proc chance (percent)</li>
 * </ul>
 *
 * <p>Key: {@code theosis:lifesteal_absorb}
 */
public final class LifestealAbsorbPerk implements PerkType {

    public static final String ID = "theosis:lifesteal_absorb";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.SWORD, ItemCategory.AXE, ItemCategory.TRIDENT);
    }

    @Override
    public Rarity defaultMinRarity() {
        return Rarity.COMMON;
    }

    @Override
    public int defaultMaxLevel() {
        return 4;
    }

    @Override
    public int defaultWeight() {
        return 9;
    }

    @Override
    public boolean enabledByDefault() {
        return true;
    }

    @Override
    public String buildLoreLine(String locale, int level, LangService lang, ItemStack item, TheosisItemService itemService) {
        // The base text comes from the interface's three-argument default; only the two
        // placeholders are filled here, and text without them comes back unchanged.
        String msg = PerkType.super.buildLoreLine(locale, level, lang);

        if (item != null && item.hasItemMeta()) {
            // This call can roll and write new values into the item's meta, so building the lore
            // for a fresh item also changes that item.
            final Stats s = readOrRollStats(item, itemService, level);

            // No "+" baked into placeholders; the lang pattern supplies any sign or percent symbol
            return msg
                    .replace("%steal_pct%", trim(s.stealPct))
                    .replace("%proc_chance%", trim(s.procChancePct));
        }

        // If item meta isn't available, fall back to a stable, non-random preview.
        // Don't show 0.0 — that's misleading for a gambling-ish perk.
        return msg
                .replace("%steal_pct%", "?")
                .replace("%proc_chance%", "?");
    }

    /**
     * Returns stored values when both keys exist; if either is missing, both are rolled again and
     * overwritten, so a half-written pair never survives.
     */
    private Stats readOrRollStats(ItemStack item, TheosisItemService itemService, int levelFromLore) {
        ItemMeta meta = item.getItemMeta();
        // Without meta the fixed pair 4% and 25% is returned and nothing is stored, so a later
        // call may still roll different numbers.
        if (meta == null) return new Stats(4.0, 25.0);

        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        NamespacedKey kSteal = new NamespacedKey(itemService.plugin(), "lifesteal_absorb_pct");
        NamespacedKey kProc = new NamespacedKey(itemService.plugin(), "lifesteal_absorb_chance");

        Double steal = PersistentDataNumbers.getDouble(pdc, kSteal);
        Double proc = PersistentDataNumbers.getDouble(pdc, kProc);

        if (steal != null && proc != null) {
            return new Stats(steal, proc);
        }

        // Prefer perk instance level when available. Fall back to levelFromLore.
        int lvl = getPerkLevel(item, itemService);
        if (lvl <= 0) {
            lvl = Math.max(1, levelFromLore);
        }

        FileConfiguration cfg = itemService.config().perks();
        final String b = "perks.registry.theosis:lifesteal_absorb.settings.";

        // For level 2 the key is
        // perks.registry.theosis:lifesteal_absorb.settings.level2_proc_chance_min; a missing key
        // falls back to 20, and its max to 35.
        double procMin = cfg.getDouble(b + "level" + lvl + "_proc_chance_min", 20.0);
        double procMax = cfg.getDouble(b + "level" + lvl + "_proc_chance_max", 35.0);
        // An inverted range collapses to its minimum, so the rolls below never get an empty range.
        if (procMax < procMin) procMax = procMin;

        // Values are stored as percentages
        double stealMin = cfg.getDouble(b + "level" + lvl + "_steal_pct_min", 4.0);
        double stealMax = cfg.getDouble(b + "level" + lvl + "_steal_pct_max", 8.0);
        if (stealMax < stealMin) stealMax = stealMin;

        // The proc chance is a whole percent: with 20 and 35 this draws nextInt(20, 36), giving 20
        // to 35 inclusive.
        proc = (double) ThreadLocalRandom.current().nextInt((int) Math.round(procMin), (int) Math.round(procMax) + 1);
        steal = rollStep(stealMin, stealMax, 0.5); // 0.5% steps

        // Both values go into the meta's container first; setItemMeta must follow, or the item
        // keeps its old data.
        pdc.set(kProc, PersistentDataType.DOUBLE, proc);
        pdc.set(kSteal, PersistentDataType.DOUBLE, steal);
        item.setItemMeta(meta);

        return new Stats(steal, proc);
    }

    /**
     * Scans the item's perks for the first one whose ID matches this key ignoring case; returns 0
     * when there is none, so the caller can fall back.
     */
    private int getPerkLevel(ItemStack item, TheosisItemService itemService) {
        final List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null) return 0;

        for (PerkInstance p : perks) {
            if (p == null || p.perkId() == null) continue;
            if (!ID.equalsIgnoreCase(p.perkId())) continue;

            try {
                // A level below 1 is raised to 1, and if reading the level throws, 1 is used as
                // well.
                return Math.max(1, p.level());
            } catch (Throwable ignored) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Rolls on a grid of step: with min 4, max 8 and step 0.5, a = 8 and b = 16, so the result is
     * 8 to 16 times 0.5, that is 4.0 to 8.0.
     */
    private static double rollStep(double min, double max, double step) {
        if (max < min) max = min;

        int a = (int) Math.round(min / step);
        int b = (int) Math.round(max / step);
        // Rounding could otherwise leave b below a and make nextInt throw on an empty range.
        if (b < a) b = a;

        int r = ThreadLocalRandom.current().nextInt(a, b + 1);
        return r * step;
    }

    private static String trim(double v) {
        // Whole numbers print without a decimal, so 6.0 shows as "6", while 6.5 shows as "6.5" and
        // 6.24 as "6.2".
        if (Math.abs(v - Math.rint(v)) < 1e-9) return String.valueOf((int) Math.rint(v));
        // one decimal place, ROOT locale to keep decimal point deterministic
        return String.format(Locale.ROOT, "%.1f", v);
    }

    /**
     * Both fields are percentages, not fractions: 6.5 means 6.5%.
     */
    private record Stats(double stealPct, double procChancePct) {
    }
}
