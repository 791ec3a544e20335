/*
 * Defines the flight boots perk with a fixed MYTHIC rarity and a single level, while its weight
 * and enabled flag come from the perks config.
 */
package draratec.theosis.modules.perks.impl;

import java.util.Set;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class FlightBootsPerk implements PerkType {
    public static final String ID = "theosis:flight_boots";

    @Override public String id() { return ID; }
    @Override public Set<ItemCategory> categories() { return Set.of(ItemCategory.BOOTS); }

    /**
     * Ignores the config and always returns MYTHIC, so no min_rarity key changes this perk.
     */
    @Override public Rarity minRarity(ConfigService cfg) {
        return Rarity.MYTHIC;
    }

    @Override public int maxLevel(ConfigService cfg) { return 1; }

    @Override
    public int weight(ConfigService cfg) {
        // Defaults to 2 when the key is absent; unlike the max_level readers, no Math.max floor is
        // applied, so a configured 0 or negative value is returned as is.
        return cfg.perks().getInt("perks.registry." + ID + ".weight", 2);
    }

    @Override
    public boolean isEnabled(ConfigService cfg) {
        // Reads the enabled flag under this perk's registry path, falling back to true when the
        // key is absent.
        return cfg.perks().getBoolean("perks.registry." + ID + ".enabled", true);
    }

    @Override public String buildLoreLine(String locale, int level, LangService lang) {
        // Builds the key from id(), giving perks.theosis:flight_boots.desc_level_1, and uses that
        // key for every level.
        return lang.tr(locale, "perks." + id() + ".desc_level_1");
    }
}
