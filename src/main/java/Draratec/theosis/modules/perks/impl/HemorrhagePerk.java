/*
 * Bow perk that returns fixed registry values, up to level 3 at RARE or above. Its lore line fills
 * a %chance% token with the configured proc chance for the level, shown as a whole percentage.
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

/**
 * <b>Hemorrhage</b> (Rare · bows).
 * <p>Proc chance per level comes from proc_chance_by_level (defaults 20%/30%/40% at L1/2/3).
 */
public final class HemorrhagePerk implements PerkType {
	public static final String ID = "theosis:hemorrhage";
	@Override public String id() { return ID; }
	@Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.BOW); }
	@Override public Rarity defaultMinRarity() { return Rarity.RARE; }
	@Override public int defaultMaxLevel() { return 3; }
	@Override public int defaultWeight() { return 8; }

	/** Fills in the level's proc chance as a percentage. */
	@Override public String buildLoreLine(String locale, int level, LangService lang,
			ItemStack item, TheosisItemService itemService) {
		// Starts from the interface's three-argument lore text, which may hold the %chance% token.
		String line = PerkType.super.buildLoreLine(locale, level, lang);
		// The key level is clamped to 1..3. For level 2 it reads proc_chance_by_level.2 with
		// default 0.30; for level 5 it reads proc_chance_by_level.3 with default 0.40.
		double c = itemService.config().perks().getDouble(
				configPath() + ".settings.proc_chance_by_level." + Math.max(1, Math.min(3, level)),
				level == 1 ? 0.20 : level == 2 ? 0.30 : 0.40);
		// The fraction is scaled and rounded: 0.30 becomes 30, and 0.125 becomes 12.5, which
		// rounds to 13.
		return line.replace("%chance%", String.valueOf((int) Math.round(c * 100)));
	}
}
