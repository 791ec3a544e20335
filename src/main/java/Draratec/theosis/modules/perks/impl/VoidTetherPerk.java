/*
 * Describes a sword perk whose minimum rarity and level cap come from the perks config under the
 * perks.registry entry for its id, defaulting to EPIC and 1. The lore always uses the level-1
 * description.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class VoidTetherPerk implements PerkType {
    public static final String ID = "theosis:void_tether";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Rarity minRarity(ConfigService config) {
        // Same lookup as the other config-driven perks, with EPIC passed to Rarity.fromString as
        // the fallback.
        return Rarity.fromString(config.perks().getString("perks.registry." + ID + ".min_rarity"), Rarity.EPIC);
    }

    @Override
    public int maxLevel(ConfigService config) {
        // Defaults to 1 when the key is unset and never drops below 1, so 0 or -3 in config still
        // gives 1.
        return Math.max(1, config.perks().getInt("perks.registry." + ID + ".max_level", 1));
    }

    @Override
    public EnumSet<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.SWORD);
    }

    @Override
    public String buildLoreLine(String locale, int level, LangService lang) {
        // Ignores level and always reads desc_level_1, so a higher configured max_level does not
        // change the text shown.
        return lang.tr(locale, "perks." + ID + ".desc_level_1");
    }
}
