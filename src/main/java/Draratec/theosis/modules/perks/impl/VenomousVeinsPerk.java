/*
 * Describes a sword perk that reads its minimum rarity and level cap straight from the perks
 * config under the perks.registry entry for its id, falling back to UNCOMMON and 3. Its lore line
 * picks one of three level-specific translation keys.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class VenomousVeinsPerk implements PerkType {
    public static final String ID = "theosis:venomous_veins";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Rarity minRarity(ConfigService config) {
        // The configured string, which is null when the key is absent, goes to Rarity.fromString
        // together with UNCOMMON as its fallback argument.
        return Rarity.fromString(config.perks().getString("perks.registry." + ID + ".min_rarity"), Rarity.UNCOMMON);
    }

    @Override
    public int maxLevel(ConfigService config) {
        // getInt supplies 3 when the key is absent, and Math.max lifts zero or negative values to
        // 1, so a configured -2 gives a cap of 1.
        return Math.max(1, config.perks().getInt("perks.registry." + ID + ".max_level", 3));
    }

    @Override
    public EnumSet<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.SWORD);
    }

    @Override
    public String buildLoreLine(String locale, int level, LangService lang) {
        // Clamps to 1..3 because only three description keys are used: level 5 reads desc_level_3
        // and level 0 reads desc_level_1, even if max_level is set higher.
        int lv = Math.max(1, Math.min(3, level));
        return lang.tr(locale, "perks." + ID + ".desc_level_" + lv);
    }
}
