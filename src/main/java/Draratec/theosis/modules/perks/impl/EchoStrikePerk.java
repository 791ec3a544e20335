/*
 * Defines the echo strike perk for swords, reading its minimum rarity and maximum level from the
 * perks config and picking a localized description by level.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class EchoStrikePerk implements PerkType {
    public static final String ID = "theosis:echo_strike";

    @Override public String id() { return ID; }
    /**
     * Reads the min_rarity string under this perk's registry path, and hands UNCOMMON to
     * Rarity.fromString as the fallback.
     */
    @Override public Rarity minRarity(ConfigService cfg) { return Rarity.fromString(cfg.perks().getString("perks.registry.theosis:echo_strike.min_rarity"), Rarity.UNCOMMON); }
    @Override public int maxLevel(ConfigService cfg) { return Math.max(1, cfg.perks().getInt("perks.registry.theosis:echo_strike.max_level", 2)); }
    @Override public java.util.EnumSet<ItemCategory> categories() { return java.util.EnumSet.of(ItemCategory.SWORD); }

    @Override public String buildLoreLine(String locale, int level, LangService lang) {
        // Clamps the level to 1..2, so level 0 uses desc_level_1 and level 5 uses desc_level_2;
        // this bound does not follow the configured max_level.
        int lv = Math.max(1, Math.min(2, level));
        return lang.tr(locale, "perks.theosis:echo_strike.desc_level_" + lv);
    }
}
