/*
 * Randomly skips durability loss on a player's pickaxe, shovel or hoe by cancelling the item
 * damage event. The one handler filters by game mode, disabled worlds, the perk's enabled flag and
 * tool type, then reads the perk level from the item's perks and rolls against a configured
 * chance. No state is kept between events.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Lightweight (pickaxe, shovel, hoe): each durability loss has a per-level chance to be skipped.
 */
public final class LightweightRuntimeListener implements Listener, AutoCloseable {
    /**
     * Matched case-insensitively against item perk ids, and also used to build this perk's config
     * keys.
     */
    private static final String PERK_ID = "theosis:lightweight";

    private final ConfigService config;
    private final TheosisItemService itemService;

    public LightweightRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * A loss another handler already cancelled is not rolled again.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onItemDamage(PlayerItemDamageEvent e) {
        Player p = e.getPlayer();
        if (!canUse(p) || isWorldDisabled(p)) return;
        if (!config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true)) return;

        ItemStack item = e.getItem();
        if (item == null || item.getType().isAir()) return;
        // Suffix check on the material name: DIAMOND_PICKAXE and WOODEN_HOE qualify, a sword or
        // axe does not.
        if (!isEligibleTool(item)) return;

        int level = getPerkLevel(item);
        if (level <= 0) return;

        // Same key and defaults as the lore's %chance%, so the shown chance is the real one.
        int lvl = Math.max(1, Math.min(2, level));
        // The chance is a fraction: 0.40 cancels about two losses in five, and any value of 1 or
        // more cancels every loss, since nextDouble stays below 1. A level 5 entry clamps to 2 and
        // reads chance_by_level.2.
        double chance = config.perks().getDouble("perks.registry." + PERK_ID + ".settings.chance_by_level." + lvl,
                lvl >= 2 ? 0.40 : 0.25);
        if (chance <= 0.0) return;

        // Cancelling skips this durability loss entirely.
        if (ThreadLocalRandom.current().nextDouble() < chance) e.setCancelled(true);
    }

    private boolean isEligibleTool(ItemStack item) {
        String n = item.getType().name();
        return n.endsWith("_PICKAXE") || n.endsWith("_SHOVEL") || n.endsWith("_HOE");
    }

    /**
     * Each matching entry counts as at least level 1, so an entry with level 0 still grants the
     * perk; the result is 0 only when nothing matches.
     */
    private int getPerkLevel(ItemStack item) {
        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;
        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null) continue;
            if (PERK_ID.equalsIgnoreCase(perk.perkId())) {
                max = Math.max(max, Math.max(1, perk.level()));
            }
        }
        return max;
    }

    /**
     * Creative and spectator players never get the skip.
     */
    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * World names must match the two lists exactly, case included.
     */
    private boolean isWorldDisabled(Player p) {
        String world = p.getWorld().getName();
        if (config.isPerkWorldDisabled(world)) return true;
        if (config.perks().getStringList("perks.disabled_worlds").contains(world)) return true;
        return config.perks().getStringList("perks.registry." + PERK_ID + ".worlds_blacklist").contains(world);
    }

    /**
     * PerksModule releases this listener with close() alone, so the handlers are removed here.
     */
    @Override
    public void close() {
        HandlerList.unregisterAll(this);
    }
}
