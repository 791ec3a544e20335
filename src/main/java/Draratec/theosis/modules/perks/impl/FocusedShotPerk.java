/*
 * Declares the focused shot perk for spyglasses through the default hooks, and builds its lore by
 * formatting the base description with ConfiguredPerkLore.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;

import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.api.ConfiguredPerkLore;
import draratec.theosis.modules.perks.api.PerkType;

import org.bukkit.inventory.ItemStack;

public final class FocusedShotPerk implements PerkType {
    public static final String ID = "theosis:focused_shot";

    @Override public String id() { return ID; }

    @Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.SPYGLASS); }

    /**
     * The default hooks give minimum rarity UNCOMMON, up to 3 levels and a weight of 8.
     */
    @Override public Rarity defaultMinRarity() { return Rarity.UNCOMMON; }

    @Override public int defaultMaxLevel() { return 3; }

    @Override public int defaultWeight() { return 8; }

    /**
     * Overrides the overload that also receives the item and the item service. The ItemStack is
     * not passed on; only the level and TheosisItemService reach the formatter.
     */
    @Override
    public String buildLoreLine(String locale, int level, LangService lang, ItemStack item, TheosisItemService items) {
        // Takes the plain localized text from PerkType's three-argument default, which
        // ConfiguredPerkLore.format then receives as the base along with this perk.
        String base = PerkType.super.buildLoreLine(locale, level, lang);
        return ConfiguredPerkLore.format(this, base, level, items);
    }
}
