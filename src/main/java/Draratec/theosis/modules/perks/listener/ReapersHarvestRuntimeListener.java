/*
 * Grants bonus experience when a player lands a qualifying sword hit while holding an item with
 * the theosis:reapers_harvest perk. onHit checks the attacker's game mode and world, the enabled
 * flag, the sword and perk, an optional critical-hit requirement, and a per-player cooldown kept
 * in cooldownUntil, then rolls the proc chance. On success it stores the new deadline, gives the
 * XP and may play a pickup sound. close clears the deadlines and unregisters the listener.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;

import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;

public final class ReapersHarvestRuntimeListener implements Listener, AutoCloseable {
    private static final String SOURCE_ID = "theosis:reapers_harvest";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    /**
     * Per-player cooldown deadlines in epoch milliseconds, keyed by UUID. A hit is blocked while
     * the current time is below the stored value.
     */
    private final PerkDeadlines cooldownUntil = new PerkDeadlines();

    public ReapersHarvestRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * MONITOR with ignoreCancelled: the XP is only given for hits that stayed uncancelled after
     * every other handler.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        // Only direct player hits count. A player's arrow reports the projectile as the damager
        // and is ignored here.
        if (!(event.getDamager() instanceof Player player)) return;
        if (!canUse(player)) return;
        if (isWorldDisabled(player)) return;
        if (!config.perks().getBoolean("perks.registry.theosis:reapers_harvest.enabled", true)) return;

        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!isSword(hand)) return;

        PerkInstance found = findPerk(hand);
        if (found == null) return;

        String path = "perks.registry.theosis:reapers_harvest.settings.";
        // Optional crit-only gating, on by default.
        if (config.perks().getBoolean(path + "require_crit", true) && !isCriticalHit(player)) return;

        long now = System.currentTimeMillis();
        long until = cooldownUntil.get(player.getUniqueId());
        // The cooldown is checked before the roll, and a deadline is only stored after a
        // successful roll, so a failed roll starts no cooldown.
        if (now < until) return;

        double procChance = chanceValue(config.perks().getDouble(path + "proc_chance", 0.25));
        if (ThreadLocalRandom.current().nextDouble() >= procChance) return;

        // The level is clamped to 1..3 to choose the config key, and XP defaults to twice the
        // level. Level 3 without xp_amount_level_3 gives 6, and a configured 0 or a negative value
        // is raised to 1.
        int level = Math.max(1, Math.min(3, found.level()));
        int xp = Math.max(1, config.perks().getInt(path + "xp_amount_level_" + level, level * 2));
        // With the default of 0, the deadline equals now, so a hit in any later millisecond can
        // proc again.
        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 0L));

        cooldownUntil.put(player.getUniqueId(), now + cooldownMs);
        player.giveExp(xp);

        if (config.perks().getBoolean(path + "play_sound", true)) {
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 1.15f);
        }
    }

    private PerkInstance findPerk(ItemStack item) {
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null || perks.isEmpty()) return null;
        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null) continue;
            if ("theosis:reapers_harvest".equalsIgnoreCase(perk.perkId())) return perk;
        }
        return null;
    }

    /**
     * Approximates a critical hit from the player's state: falling, not on the ground, and not
     * riding, sprinting or flying.
     */
    private boolean isCriticalHit(Player player) {
        return player.getFallDistance() > 0.0f
                && !player.isOnGround()
                && !player.isInsideVehicle()
                && !player.isSprinting()
                && !player.isFlying();
    }

    private boolean isSword(ItemStack item) {
        return item != null
                && !item.getType().isAir()
                && item.getType().name().endsWith("_SWORD");
    }

    /**
     * Accepts either a fraction or a percentage: 0.25 stays 0.25, 25 becomes 0.25, 150 caps at
     * 1.0, and zero or negative gives 0.0. Exactly 1.0 means 100%, yet 1.5 is read as 1.5%, giving
     * 0.015.
     */
    private double chanceValue(double raw) {
        if (raw <= 0.0) return 0.0;
        if (raw > 1.0) return Math.min(1.0, raw / 100.0);
        return Math.min(1.0, raw);
    }

    private boolean canUse(Player player) {
        GameMode gm = player.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * All three lists are matched with exact case against the world name.
     */
    private boolean isWorldDisabled(Player player) {
        String world = player.getWorld().getName();
        if (config.isPerkWorldDisabled(world)) return true;
        if (config.perks().getStringList("perks.disabled_worlds").contains(world)) return true;
        return config.perks().getStringList("perks.registry.theosis:reapers_harvest.worlds_blacklist").contains(world);
    }

    /**
     * Clears the stored deadlines before unregistering, so a re-registered listener starts with no
     * cooldowns.
     */
    @Override
    public void close() {
        cooldownUntil.clear();
        HandlerList.unregisterAll(this);
    }
}
