/*
 * Describes a bow perk, theosis:quiver_mastery, with defaults EPIC, maximum level 3 and weight 6,
 * and fills a %chance% placeholder in its lore with a per-level percentage from config.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.api.PerkType;

import org.bukkit.inventory.ItemStack;

public final class QuiverMasteryPerk implements PerkType {

    public static final String ID = "theosis:quiver_mastery";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.BOW);
    }

    @Override
    public Rarity defaultMinRarity() {
        return Rarity.EPIC;
    }

    @Override
    public int defaultMaxLevel() {
        return 3;
    }

    @Override
    public int defaultWeight() {
        return 6;
    }

    @Override
    public String buildLoreLine(String locale, int level, LangService lang, ItemStack item, TheosisItemService itemService) {
        // Starts from the shared PerkType lore text and then fills in the number, so any text the
        // default builder produces is kept.
        String line = PerkType.super.buildLoreLine(locale, level, lang);
        // The config key uses the level clamped to 1..3, and the fallback chance is 0.35, 0.60 or
        // 0.85 for levels 1, 2 and 3, so with no config entry level 2 yields 0.60.
        double c = itemService.config().perks().getDouble(
                configPath() + ".settings.save_ammo_chance_by_level." + Math.max(1, Math.min(3, level)),
                level == 1 ? 0.35 : (level == 2 ? 0.60 : 0.85)
        );
        // The chance is scaled to a rounded whole percent: 0.60 becomes 60, and a configured 0.355
        // gives 35.5, which rounds to 36; a line without %chance% is returned unchanged.
        return line.replace("%chance%", String.valueOf((int) Math.round(c * 100.0)));
    }
}
