/*
 * Fixed-value base for perks tied to one item category. The constructor arguments become the id,
 * category, minimum rarity and level count that PerkType's config lookups fall back to. Lore text
 * also gets its numbers filled in from the configured settings.
 */
package draratec.theosis.modules.perks.api;

import java.util.Set;

import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.core.TheosisItemService;

import org.bukkit.inventory.ItemStack;

/** Base for perks bound to one category with a fixed minimum rarity and level count. */
public abstract class ExpeditionPerk implements PerkType {
    private final String id;
    private final ItemCategory category;
    private final Rarity rarity;
    private final int levels;

    protected ExpeditionPerk(String id, ItemCategory category, Rarity rarity, int levels) {
        this.id = id;
        this.category = category;
        this.rarity = rarity;
        this.levels = levels;
    }

    @Override public final String id() { return id; }
    @Override public final Set<ItemCategory> categories() { return Set.of(category); }
    @Override public final Rarity defaultMinRarity() { return rarity; }
    @Override public final int defaultMaxLevel() { return levels; }
    /**
     * MYTHIC perks default to weight 2 against 7 for every other rarity, so they come up less
     * often in weighted rolls.
     */
    @Override public final int defaultWeight() { return rarity == Rarity.MYTHIC ? 2 : 7; }

    @Override
    public String buildLoreLine(String locale, int level, LangService lang, ItemStack item, TheosisItemService items) {
        // The item is ignored; the text comes from PerkType's per-level lang lookup and then has
        // its %tokens% filled from this perk's settings.
        return ConfiguredPerkLore.format(this,
                PerkType.super.buildLoreLine(locale, level, lang), level, items);
    }
}
