/*
 * Sword perk whose minimum rarity and level cap are read from the perks config under
 * perks.registry.theosis:gravity_well. Rarity falls back to RARE and the level cap to 1. Its lore
 * is one translated line whatever the level.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

/** Gravity Well — sword perk; rarity and max level read from the perks config. */
public final class GravityWellPerk implements PerkType {
    public static final String ID = "theosis:gravity_well";
    @Override public String id() { return ID; }
    /**
     * Reads the min_rarity string and lets Rarity.fromString turn it into a rarity, passing RARE
     * as the fallback argument.
     */
    @Override public Rarity minRarity(ConfigService config) {
        String s = config.perks().getString("perks.registry."+ID+".min_rarity");
        return Rarity.fromString(s, Rarity.RARE);
    }
    /**
     * The Math.max clamp keeps the cap at 1 or more, so a configured 0 or -4 still yields a cap of
     * 1.
     */
    @Override public int maxLevel(ConfigService config) {
        return Math.max(1, config.perks().getInt("perks.registry."+ID+".max_level", 1));
    }
    @Override public EnumSet<ItemCategory> categories() { return EnumSet.of(ItemCategory.SWORD); }

    /**
     * Overrides the three-argument lore builder. Level 3 still looks up
     * perks.theosis:gravity_well.desc_level_1, and only the locale changes the text returned.
     */
    @Override
    public String buildLoreLine(String locale, int level, LangService lang) {
        // Single description regardless of level
        String key = "perks."+ID+".desc_level_1";
        return lang.tr(locale, key);
    }
}
