/*
 * Describes the Swiftstep perk for leggings, with its own id, a default level cap of 2 and default
 * weight 9; its rarity floor is left to PerkType's default. Its lore line takes PerkType's
 * three-argument text and then fills in the speed placeholder from the perk level.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.api.PerkType;

import org.bukkit.inventory.ItemStack;

public final class SwiftstepPerk implements PerkType {
    public static final String ID = "theosis:swiftstep";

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
        return 2;
    }

    @Override
    public int defaultWeight() {
        return 9;
    }

    @Override
    public String buildLoreLine(String locale, int level, LangService lang, ItemStack item, TheosisItemService itemService) {
        // Starts from the shared template text, so the only thing specific to this perk is the
        // placeholder substitution below.
        String msg = PerkType.super.buildLoreLine(locale, level, lang);
        // Clamps the level into 1..2 so the lore never shows a speed level outside the cap: level
        // 0 becomes 1 and level 5 becomes 2.
        int amp = Math.max(1, Math.min(2, level));
        return msg.replace("%speed_level%", String.valueOf(amp));
    }
}
