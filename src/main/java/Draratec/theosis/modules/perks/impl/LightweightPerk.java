/*
 * Defines a perk for pickaxes, shovels and hoes whose lore shows a per-level chance read from the
 * perks config, with built-in fallbacks when the config has none.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.api.PerkType;

import org.bukkit.inventory.ItemStack;

/**
 * Pickaxe / Shovel / Hoe perk with a configurable chance per level.
 *
 * <p>Key: {@code theosis:lightweight}
 */
public final class LightweightPerk implements PerkType {

    public static final String ID = "theosis:lightweight";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.PICKAXE, ItemCategory.SHOVEL, ItemCategory.HOE);
    }

    @Override
    public int defaultMaxLevel() {
        return 2;
    }

    @Override
    public int defaultWeight() {
        return 10;
    }

    @Override
    public String buildLoreLine(String locale, int level, LangService lang, ItemStack item, TheosisItemService itemService) {
        String msg = PerkType.super.buildLoreLine(locale, level, lang);

        // configPath() comes from PerkType; the level is appended to this prefix, giving for
        // example ...settings.chance_by_level.2.
        String base = this.configPath() + ".settings.chance_by_level.";
        // The key uses the level clamped to 1..2, and the fallback follows the same split: level 2
        // or more gives 0.40, anything lower, including 0, gives 0.25.
        double chance = itemService.config().perks().getDouble(base + Math.max(1, Math.min(2, level)), (level >= 2) ? 0.40 : 0.25);
        // The config holds a fraction and the lore shows a rounded whole percent: 0.25 becomes 25
        // and 0.4 becomes 40.
        int chancePct = (int) Math.round(chance * 100.0);

        // The level is clamped the same way as for the config key, so the number shown matches the
        // chance that was looked up.
        return msg.replace("%chance%", String.valueOf(chancePct))
                .replace("%level%", String.valueOf(Math.max(1, Math.min(2, level))));
    }
}
