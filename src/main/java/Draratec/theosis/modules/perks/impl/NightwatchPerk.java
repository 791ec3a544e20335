/*
 * Defines a helmet-only perk whose minimum rarity and maximum level are read from the perks config
 * under perks.registry.theosis:nightwatch, with RARE and 1 as fallbacks, and whose lore line is a
 * translated key picked by level.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class NightwatchPerk implements PerkType {

    public static final String ID = "theosis:nightwatch";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Rarity minRarity(ConfigService config) {
        return Rarity.fromString(
                config.perks().getString("perks.registry." + ID + ".min_rarity"),
                Rarity.RARE
        );
    }

    @Override
    public int maxLevel(ConfigService config) {
        // A configured value of 0 or below is raised to 1, so the perk always allows at least
        // level 1.
        return Math.max(1, config.perks().getInt("perks.registry." + ID + ".max_level", 1));
    }

    @Override
    public EnumSet<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.HELMET);
    }

    @Override
    public String buildLoreLine(String locale, int level, LangService lang) {
        // Levels below 1 map to desc_level_1 and there is no upper cap, so level 2 looks up
        // perks.theosis:nightwatch.desc_level_2.
        int lv = Math.max(1, level);
        return lang.tr(locale, "perks." + id() + ".desc_level_" + lv);
    }
}
