/*
 * Hoe perk that returns fixed registry values, up to level 2 at RARE or above. Its lore line is
 * built from the interface's base line, with radius and block-cap tokens filled from the perks
 * config under perks.registry.theosis:harvester.settings.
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

/** <b>Harvester</b> (Rare · hoes). */
public final class HarvesterPerk implements PerkType {
	public static final String ID = "theosis:harvester";
	@Override public String id() { return ID; }
	@Override public Set<ItemCategory> categories() { return EnumSet.of(ItemCategory.HOE); }
	@Override public Rarity defaultMinRarity() { return Rarity.RARE; }
	@Override public int defaultMaxLevel() { return 2; }
	@Override public int defaultWeight() { return 8; }
	/**
	 * Overrides the interface's enabledByDefault to return true.
	 */
	@Override public boolean enabledByDefault() { return true; }

	/** Shows the configured radius and the per-swing block cap. */
	@Override public String buildLoreLine(String locale, int level, LangService lang, ItemStack item, TheosisItemService itemService) {
		// The base text comes from the interface's three-argument builder. Any %radius% or
		// %max_break% tokens it contains are filled in below; if a token is absent, String.replace
		// leaves the line unchanged.
		String line = PerkType.super.buildLoreLine(locale, level, lang);
		String base = "perks.registry." + ID + ".settings.";
		// The key uses the level with a floor of 1. For level 2 it reads radius_per_level.2 with a
		// default of 2. For level 0 it reads radius_per_level.1 with a default of 1.
		int radius = itemService.config().perks().getInt(base + "radius_per_level." + Math.max(1, level), level <= 1 ? 1 : 2);
		// Defaults to 12 when max_break is not configured.
		int maxBreak = itemService.config().perks().getInt(base + "max_break", 12);
		line = line.replace("%radius%", String.valueOf(radius));
		line = line.replace("%max_break%", String.valueOf(maxBreak));
		return line;
	}
}
