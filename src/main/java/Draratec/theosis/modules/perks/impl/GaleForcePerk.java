/*
 * Defines the gale force perk for swords, reading its minimum rarity and maximum level from the
 * perks config and picking a localized description by level.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class GaleForcePerk implements PerkType {
    public static final String ID = "theosis:gale_force";

    @Override public String id() { return ID; }
    /**
     * Reads the min_rarity string under this perk's registry path, and hands EPIC to
     * Rarity.fromString as the fallback.
     */
    @Override public Rarity minRarity(ConfigService cfg) { return Rarity.fromString(cfg.perks().getString("perks.registry.theosis:gale_force.min_rarity"), Rarity.EPIC); }
    /**
     * Defaults to 3 when the key is absent, and Math.max raises 0 or negative values to 1.
     */
    @Override public int maxLevel(ConfigService cfg) { return Math.max(1, cfg.perks().getInt("perks.registry.theosis:gale_force.max_level", 3)); }
    @Override public java.util.EnumSet<ItemCategory> categories() { return java.util.EnumSet.of(ItemCategory.SWORD); }

    @Override public String buildLoreLine(String locale, int level, LangService lang) {
        // Clamps the level to 1..3, so level 2 uses desc_level_2 and level 7 uses desc_level_3,
        // whatever max_level is configured.
        int lv = Math.max(1, Math.min(3, level));
        return lang.tr(locale, "perks.theosis:gale_force.desc_level_" + lv);
    }
}
