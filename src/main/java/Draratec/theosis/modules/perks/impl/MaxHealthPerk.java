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
 * Max Health armor perk.
 *
 * <p>Each perk-carrying armor piece rolls a random bonus within the rarity's configured range.
 * The bonus is stored on the item so it stays stable across lore regeneration.
 *
 * <p>Key: {@code theosis:max_health}
 *
 * <p>Level scaling: each level above 1 adds the configured bonus hearts per piece.
 */
public final class MaxHealthPerk implements PerkType {

    public static final String ID = "theosis:max_health";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(
                ItemCategory.HELMET,
                ItemCategory.CHESTPLATE,
                ItemCategory.LEGGINGS,
                ItemCategory.BOOTS
        );
    }

    @Override
    public Rarity defaultMinRarity() {
        return Rarity.COMMON;
    }

    @Override
    public int defaultMaxLevel() {
        return 3;
    }

    @Override
    public int defaultWeight() {
        return 10;
    }

    @Override
    public boolean enabledByDefault() {
        return true;
    }

    @Override
    public String buildLoreLine(String locale, int level, LangService lang, ItemStack item, TheosisItemService itemService) {
        final String msg = PerkType.super.buildLoreLine(locale, level, lang);

        if (item != null && item.hasItemMeta()) {
            // The first call with meta rolls the bonus and writes it onto the item.
            final double hearts = readOrRollPieceHearts(item, itemService);
            return msg.replace("%extra_hearts%", trimZero(hearts));
        }

        // If we can't access item meta, avoid lying with "+0.0".
        return msg.replace("%extra_hearts%", "?");
    }

    /**
     * Reads stored bonus hearts from the item, or rolls & stores it the first time.
     */
    private double readOrRollPieceHearts(ItemStack item, TheosisItemService itemService) {
        final ItemMeta meta = item.getItemMeta();
        // Returned without being stored, so a later call may still roll.
        if (meta == null) return 0.0;

        final PersistentDataContainer pdc = meta.getPersistentDataContainer();
        final NamespacedKey keyHearts = new NamespacedKey(itemService.plugin(), "max_health_piece_hearts");

        final Double stored = PersistentDataNumbers.getDouble(pdc, keyHearts);
        // A stored value of 0 or below counts as missing and is rolled again. A cap of 0 therefore
        // rerolls on every call.
        if (stored != null && stored > 0.0) {
            return stored;
        }

        final int level = getPerkLevel(item, itemService);
        // When the perk is not on the item, nothing is rolled or stored.
        if (level <= 0) return 0.0;

        final Rarity rarity = itemService.getRarity(item);
        // Items without a rarity use the COMMON range.
        final Rarity r = (rarity == null) ? Rarity.COMMON : rarity;

        final FileConfiguration cfg = itemService.config().perks();
        final String base = "perks.registry.theosis:max_health.settings.";

        // Keys use the enum name, for example "rarity_hearts.RARE.min". With both defaults at 2.0,
        // the roll is always 2.
        final double min = cfg.getDouble(base + "rarity_hearts." + r.name() + ".min", 2.0);
        double max = cfg.getDouble(base + "rarity_hearts." + r.name() + ".max", 2.0);
        if (max < min) max = min;

        // Level bonus: extra hearts per level above 1 (per piece)
        final double bonusPerExtraLevel = cfg.getDouble(base + "level_bonus_hearts", 0.0);

        // Example: range 1.0..2.0 at level 3 with a bonus of 0.5 gives 1.0..2.0 plus 1.0, so
        // 2.0..3.0.
        double rolled = rollHalfHearts(min, max) + (Math.max(0, level - 1) * bonusPerExtraLevel);

        // Validation / clamp
        final double pieceCap = cfg.getDouble(base + "piece_hearts_hard_cap", 5.0);
        // The cap applies before the zero floor, so a negative cap stores 0.
        rolled = Math.min(rolled, pieceCap);
        rolled = Math.max(0.0, rolled);

        // Once stored, this value wins, and later level or rarity changes do not reroll it.
        pdc.set(keyHearts, PersistentDataType.DOUBLE, rolled);
        item.setItemMeta(meta);
        return rolled;
    }

    /**
     * Rolls on a 0.5 heart grid (1.0, 1.5, 2.0...) inclusive of min/max bounds.
     */
    private static double rollHalfHearts(double min, double max) {
        // Bounds snap to the nearest half heart, so 1.2 becomes 2 halves, which is 1.0.
        int minHalf = (int) Math.round(min * 2.0);
        int maxHalf = (int) Math.round(max * 2.0);
        if (maxHalf < minHalf) maxHalf = minHalf;

        int rolledHalf = ThreadLocalRandom.current().nextInt(minHalf, maxHalf + 1);
        return rolledHalf / 2.0;
    }

    /**
     * Returns the first case-insensitive match with level at least 1, or 0 when the perk is
     * absent.
     */
    private int getPerkLevel(ItemStack item, TheosisItemService itemService) {
        final List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null || perks.isEmpty()) return 0;

        for (PerkInstance p : perks) {
            if (p == null || p.perkId() == null) continue;
            if (!ID.equalsIgnoreCase(p.perkId())) continue;

            try {
                return Math.max(1, p.level());
            } catch (Throwable ignored) {
                return 1;
            }
        }
        return 0;
    }

    private static String trimZero(double v) {
        // 2.0 prints as "2" and 1.5 as "1.5", always with '.' as the separator.
        if (Math.abs(v - Math.rint(v)) < 1e-9) return String.valueOf((int) Math.rint(v));

        // Use ROOT so the decimal separator is always '.', regardless of server locale.
        return String.format(Locale.ROOT, "%.1f", v);
    }
}
