/*
 * Defines the enemy sense perk for helmets, with a configurable minimum rarity, a single level and
 * one fixed lore line.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class EnemySensePerk implements PerkType {
    public static final String ID = "theosis:enemy_sense";

    @Override public String id() { return ID; }
    /**
     * Builds the config key from ID, here perks.registry.theosis:enemy_sense.min_rarity, and
     * passes RARE as the fallback rarity.
     */
    @Override public Rarity minRarity(ConfigService cfg) { return Rarity.fromString(cfg.perks().getString("perks.registry." + ID + ".min_rarity"), Rarity.RARE); }
    @Override public int maxLevel(ConfigService cfg) { return 1; }
    @Override public java.util.EnumSet<ItemCategory> categories() { return java.util.EnumSet.of(ItemCategory.HELMET); }

    /**
     * Ignores the level argument and always resolves the desc_level_1 key, which matches the fixed
     * maximum level of 1.
     */
    @Override public String buildLoreLine(String locale, int level, LangService lang) {
        return lang.tr(locale, "perks.theosis:enemy_sense.desc_level_1");
    }
}
