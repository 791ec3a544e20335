/*
 * Defines a sword perk that reads its rarity floor and level cap from the perks configuration
 * under "perks.registry.<ID>" instead of using fixed defaults, and picks its lore line by a
 * clamped level.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class ShatteringThrustPerk implements PerkType {

    public static final String ID = "theosis:shattering_thrust";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Rarity minRarity(ConfigService config) {
        String s = config.perks().getString("perks.registry." + ID + ".min_rarity");
        // COMMON is the fallback handed to fromString alongside the configured string.
        return Rarity.fromString(s, Rarity.COMMON);
    }

    @Override
    public int maxLevel(ConfigService config) {
        int max = config.perks().getInt("perks.registry." + ID + ".max_level", 2);
        // The configured value defaults to 2 and is floored at 1, so 0 or -3 become 1 while 5
        // stays 5.
        return Math.max(1, max);
    }

    @Override
    public EnumSet<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.SWORD);
    }

    @Override
    public String buildLoreLine(String lang, int level, LangService i18n) {
        // The level is clamped to 1..2: level 0 reads desc_level_1, and level 3 reads
        // desc_level_2.
        int lvl = Math.max(1, Math.min(2, level));
        return i18n.tr(lang, "perks." + ID + ".desc_level_" + lvl);
    }
}
