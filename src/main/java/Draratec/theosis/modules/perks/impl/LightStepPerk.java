/*
 * Defines a leggings perk with up to three levels and weight 8 that fills a level number into its
 * lore; rarity is not overridden, so the interface default applies.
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
 * Leggings perk.
 *
 * <p>Key: {@code theosis:light_step}
 */
public final class LightStepPerk implements PerkType {

    public static final String ID = "theosis:light_step";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.LEGGINGS);
    }

    @Override
    public int defaultMaxLevel() {
        return 3;
    }

    @Override
    public int defaultWeight() {
        return 8;
    }

    @Override
    public String buildLoreLine(String locale, int level, LangService lang, ItemStack item, TheosisItemService itemService) {
        String msg = PerkType.super.buildLoreLine(locale, level, lang);
        // The shown level is clamped to 1..3 whatever the caller passes: 0 becomes 1, 5 becomes 3
        // and 2 stays 2.
        int lvl = Math.max(1, Math.min(3, level));
        return msg.replace("%level%", String.valueOf(lvl));
    }
}
