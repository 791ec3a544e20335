package draratec.theosis.modules.perks.api;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.core.TheosisItemService;

import org.bukkit.inventory.ItemStack;

/**
 * A perk that items can roll.
 *
 * Required to implement:
 * <ul>
 *   <li>{@link #id()}: stable perk id, e.g. {@code "bonus_damage"}</li>
 *   <li>{@link #categories()}: which item categories can roll it</li>
 * </ul>
 *
 * Optional overrides: rarity/maxLevel/weight defaults, lore text keys, enabled gate.
 * Most defaults can also be overridden in perks.yml.
 */
public interface PerkType {

    // ---------------------------------------------------------------
    //  Identity
    // ---------------------------------------------------------------

    /**
     * Stable, unique id for this perk, lowercase with underscores (e.g. "bonus_damage").
     * Used in the config path and as the lang key prefix.
     */
    String id();

    // ---------------------------------------------------------------
    //  Roll requirements
    // ---------------------------------------------------------------

    /**
     * Which item categories can roll this perk.
     * Config can override via "perks.registry.&lt;id&gt;.categories".
     */
    Set<ItemCategory> categories();

    /** Default minimum rarity required to roll this perk. Config can override. */
    default Rarity defaultMinRarity() { return Rarity.COMMON; }

    /** Default max level this perk can reach. Config can override. */
    default int defaultMaxLevel() { return 1; }

    /** Default roll weight. Higher is more likely. Config can override. */
    default int defaultWeight() { return 10; }

    // ---------------------------------------------------------------
    //  Defaults
    // ---------------------------------------------------------------

    /**
     * Should this perk be enabled by default?
     * <p>Defaults to true. Used when config omits "enabled"; "enabled: false" in config disables the perk.
     */
    default boolean enabledByDefault() { return true; }

    // ---------------------------------------------------------------
    //  Config keys
    // ---------------------------------------------------------------

    /** Path into perks.yml; enabled / min_rarity / max_level / weight / categories are read from here. */
    default String configPath() { return "perks.registry." + id(); }

    /** Lang base key for per-level descriptions, e.g. "perks.bonus_damage". */
    default String langKeyBase() { return "perks." + id(); }

    // ---------------------------------------------------------------
    //  Config resolution
    // ---------------------------------------------------------------

    /** Is this perk enabled in config? Reads configPath() + ".enabled". */
    default boolean isEnabled(ConfigService config) {
        // enabledByDefault() applies only when the enabled key is absent.
        return config.perks().getBoolean(configPath() + ".enabled", enabledByDefault());
    }

    /** Effective minimum rarity. Config overrides default. */
    default Rarity minRarity(ConfigService config) {
        // defaultMinRarity() is both the missing-key default and the fallback passed to
        // Rarity.fromString.
        String raw = config.perks().getString(configPath() + ".min_rarity", defaultMinRarity().name());
        return Rarity.fromString(raw, defaultMinRarity());
    }

    /** Effective max level. Config overrides default. */
    default int maxLevel(ConfigService config) {
        // Never below 1: a configured 0 or negative value becomes 1.
        return Math.max(1, config.perks().getInt(configPath() + ".max_level", defaultMaxLevel()));
    }

    /** Effective roll weight. Config overrides default. */
    default int weight(ConfigService config) {
        // Negative weights are clamped to 0.
        return Math.max(0, config.perks().getInt(configPath() + ".weight", defaultWeight()));
    }

    /**
     * Effective category set. Config overrides default if a non-empty list is set.
     */
    default Set<ItemCategory> configuredCategories(ConfigService config) {
        List<String> raw = config.perks().getStringList(configPath() + ".categories");
        // A missing key gives an empty list here, so both a missing and an empty list keep the
        // code defaults.
        if (raw == null || raw.isEmpty()) return categories();
        EnumSet<ItemCategory> out = EnumSet.noneOf(ItemCategory.class);
        for (String s : raw) {
            // Unknown names and null entries are skipped. If none parse, the defaults are used
            // instead of an empty set.
            try { out.add(ItemCategory.valueOf(s.trim().toUpperCase())); }
            catch (Exception ignored) {}
        }
        return out.isEmpty() ? categories() : out;
    }

    /** Does this perk apply to at least one of the given categories? */
    default boolean matchesAnyCategory(Set<ItemCategory> itemCats, ConfigService config) {
        Set<ItemCategory> allowed = configuredCategories(config);
        // Any single overlap is enough; an empty itemCats always gives false.
        for (ItemCategory c : allowed) if (itemCats.contains(c)) return true;
        return false;
    }

    // ---------------------------------------------------------------
    //  Lore rendering : override buildLoreLine if you want custom text
    // ---------------------------------------------------------------

    /**
     * Render the lore line for a given perk level. Default implementation looks up
     * lang key {@code langKeyBase() + ".desc_level_" + level}, falling back to level 1
     * when that key is missing.
     */
    default String buildLoreLine(String locale, int level, LangService lang) {
        String path = langKeyBase() + ".desc_level_" + level;
        String msg = lang.tr(locale, path);
        // lang.tr marks unresolved keys with "<missing:". If desc_level_1 is also missing, that
        // marker text is returned.
        if (msg.contains("<missing:")) {
            msg = lang.tr(locale, langKeyBase() + ".desc_level_1");
        }
        return msg;
    }

    /**
     * Same as {@link #buildLoreLine(String, int, LangService)} but with access to the
     * actual stack and Theosis item service. Default implementation ignores both and
     * delegates to the item-agnostic overload.
     */
    default String buildLoreLine(String locale, int level, LangService lang,
                                 ItemStack item, TheosisItemService itemService) {
        return buildLoreLine(locale, level, lang);
    }
}
