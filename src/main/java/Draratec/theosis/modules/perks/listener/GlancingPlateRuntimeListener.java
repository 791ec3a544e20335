/*
 * Blunts projectile hits on a player whose chestplate carries glancing_plate. The perk scales the
 * damage down, optionally scales the player's velocity on a later scheduled task, and can play a
 * sound and show an action-bar message. Each reduction starts a per-player cooldown, and hits
 * during the cooldown pass through unchanged. The perk level only decides whether the perk is
 * present, since all values are read from the same config keys at any level.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ActionBarCompat;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;

public final class GlancingPlateRuntimeListener implements Listener {

    private static final String PERK_ID = "theosis:glancing_plate";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Maps each player UUID to the epoch-millisecond time at which their cooldown ends.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public GlancingPlateRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * Skips events that are already cancelled. HIGHEST lets it scale the damage after
     * lower-priority listeners have set it.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onProjectileHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!(event.getDamager() instanceof Projectile)) return;

        if (config.isPerkWorldDisabled(player.getWorld().getName()) || config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) {
            return;
        }

        ItemStack chest = player.getInventory().getChestplate();
        // A missing or empty chestplate gives level 0, so the perk is skipped.
        int level = getPerkLevel(chest);
        if (level <= 0) return;

        String path = "perks.registry.theosis:glancing_plate.settings.";
        double damageMultiplier = config.perks().getDouble(path + "damage_multiplier", 0.80);
        // The cooldown is floored at 0, and a value of 0 makes every projectile hit eligible.
        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 10_000L));
        boolean reduceKnockback = config.perks().getBoolean(path + "reduce_knockback", false);
        double knockbackMultiplier = config.perks().getDouble(path + "knockback_multiplier", 0.65);
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);
        boolean showActionbar = config.perks().getBoolean(path + "show_actionbar", true);

        long now = System.currentTimeMillis();
        long until = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        // The cooldown only starts when a reduction is actually applied, so hits on players
        // without the perk never set a deadline.
        if (until > now) {
            return;
        }
        cooldowns.put(player.getUniqueId(), now + cooldownMs);

        // With the default 0.80, a 10-damage arrow deals 8. A negative multiplier is raised to 0,
        // which cancels the damage entirely.
        event.setDamage(event.getDamage() * Math.max(0.0, damageMultiplier));
        if (reduceKnockback) {
            // Scales the player's velocity one tick later, after knockback is applied. This is off by default.
            TheosisScheduler.entity(perksModule.plugin(), player,
                    () -> player.setVelocity(player.getVelocity().multiply(knockbackMultiplier)));
        }

        if (playSound) {
            player.playSound(player.getLocation(), Sound.ITEM_SHIELD_BLOCK, 0.80f, 1.25f);
        }
        if (showActionbar) {
            ActionBarCompat.send(player, "§bGlancing Plate §7desvió el proyectil");
        }
    }

    /**
     * Returns the highest level among all perks whose id matches case-insensitively, or 0 when
     * none match.
     */
    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;
        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;
        for (PerkInstance perk : perks) {
            if (PERK_ID.equalsIgnoreCase(perk.perkId()) && perk.level() > max) {
                max = perk.level();
            }
        }
        return max;
    }
}
