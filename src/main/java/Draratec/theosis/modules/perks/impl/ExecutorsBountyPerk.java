/*
 * Defines the executor's bounty perk for swords, taking its minimum rarity and maximum level from
 * the perks config and showing one lore line.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class ExecutorsBountyPerk implements PerkType {
    public static final String ID = "theosis:executors_bounty";

    @Override public String id() { return ID; }
    @Override public Rarity minRarity(ConfigService cfg) { return Rarity.fromString(cfg.perks().getString("perks.registry." + ID + ".min_rarity"), Rarity.RARE); }
    /**
     * Defaults to 1 when the key is absent, and Math.max raises 0 or negative values to 1.
     */
    @Override public int maxLevel(ConfigService cfg) { return Math.max(1, cfg.perks().getInt("perks.registry." + ID + ".max_level", 1)); }
    @Override public java.util.EnumSet<ItemCategory> categories() { return java.util.EnumSet.of(ItemCategory.SWORD); }

    /**
     * Always resolves desc_level_1, even if the config raises max_level above 1, so every level
     * shows the same text.
     */
    @Override public String buildLoreLine(String locale, int level, LangService lang) {
        return lang.tr(locale, "perks.theosis:executors_bounty.desc_level_1");
    }
}
