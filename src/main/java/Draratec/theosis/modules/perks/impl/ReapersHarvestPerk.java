/*
 * Defines a sword-only perk whose minimum rarity and maximum level are read from the perks config
 * under perks.registry.theosis:reapers_harvest, with UNCOMMON and 3 as fallbacks, and whose lore
 * line is a translated key picked by level.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class ReapersHarvestPerk implements PerkType {

    public static final String ID = "theosis:reapers_harvest";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Rarity minRarity(ConfigService config) {
        return Rarity.fromString(
                config.perks().getString("perks.registry." + ID + ".min_rarity"),
                Rarity.UNCOMMON
        );
    }

    @Override
    public int maxLevel(ConfigService config) {
        // With no entry the maximum is 3, and a configured 0 or negative value is raised to 1.
        return Math.max(1, config.perks().getInt("perks.registry." + ID + ".max_level", 3));
    }

    @Override
    public EnumSet<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.SWORD);
    }

    @Override
    public String buildLoreLine(String locale, int level, LangService lang) {
        // Levels are clamped to 1..3 before building the key, so level 0 uses desc_level_1 and
        // level 5 uses desc_level_3, even if config allows a higher maximum.
        int lv = Math.max(1, Math.min(3, level));
        return lang.tr(locale, "perks." + id() + ".desc_level_" + lv);
    }
}
