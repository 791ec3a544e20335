/*
 * Cancels any guardian's attack on a player whose helmet carries the abyssal ward perk, with
 * optional particles and sound. A repeating timer also strips Mining Fatigue from such players.
 * start() schedules tick() on the global scheduler and close() cancels it. Both paths skip
 * disabled worlds and read the perk level through getPerkLevel.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Guardian;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

public final class AbyssalWardRuntimeListener implements Listener, AutoCloseable {
    private static final String PERK_ID = "theosis:abyssal_ward";
    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private ScheduledTask task;

    public AbyssalWardRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    public void start() {
        // A configured refresh below 5 ticks is raised to 5 (1 becomes 5, 20 stays 20). The first
        // pass runs 5 ticks after start().
        long refreshTicks = Math.max(5L, config.perks().getLong("perks.registry." + PERK_ID + ".settings.refresh_ticks", 5L));
        this.task = TheosisScheduler.globalTimer(perksModule.plugin(), this::tick, 5L, refreshTicks);
    }

    /**
     * HIGHEST runs after lower priorities, and ignoreCancelled skips hits they already cancelled.
     * Cancelling here also hides the hit from MONITOR handlers that ignore cancelled events, such
     * as the adrenal pulse damage handler.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onGuardianDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Bukkit's elder guardian type extends Guardian, so its attacks match too.
        if (!(event.getDamager() instanceof Guardian)) return;
        // A world is excluded if either the config service reports it disabled or it appears in
        // the perks file's disabled_worlds list.
        if (config.isPerkWorldDisabled(player.getWorld().getName())
                || config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) {
            return;
        }

        ItemStack helmet = player.getInventory().getHelmet();
        // Any positive level grants full immunity, since the level is not used beyond this check.
        if (getPerkLevel(helmet) <= 0) return;

        String path = "perks.registry." + PERK_ID + ".settings.";
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);
        boolean particles = config.perks().getBoolean(path + "particles", true);

        // The whole hit is cancelled rather than reduced, so no damage or knockback from it
        // applies.
        event.setCancelled(true);

        if (particles) {
            player.getWorld().spawnParticle(Particle.BUBBLE_POP, player.getLocation().add(0, 1, 0), 10, 0.25, 0.35, 0.25, 0.03);
            player.getWorld().spawnParticle(Particle.END_ROD, player.getLocation().add(0, 1, 0), 8, 0.2, 0.3, 0.2, 0.01);
        }
        if (playSound) {
            player.playSound(player.getLocation(), Sound.BLOCK_CONDUIT_ACTIVATE, 0.7f, 1.2f);
            player.playSound(player.getLocation(), Sound.BLOCK_CONDUIT_ATTACK_TARGET, 0.6f, 1.45f);
        }
    }

    private void tick() {
        TheosisScheduler.players(perksModule.plugin(), player -> {
            if (!player.isOnline()) return;
            if (player.getGameMode() == GameMode.SPECTATOR) return;
            if (config.isPerkWorldDisabled(player.getWorld().getName())
                    || config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) {
                return;
            }

            ItemStack helmet = player.getInventory().getHelmet();
            if (getPerkLevel(helmet) <= 0) return;

            // Mining Fatigue is removed whatever its source or amplifier, on every pass while the
            // helmet is worn.
            if (player.hasPotionEffect(PotionEffectType.MINING_FATIGUE)) {
                player.removePotionEffect(PotionEffectType.MINING_FATIGUE);
            }
        });
    }

    /**
     * Returns the highest level among perks whose id matches case-insensitively, for example 3 for
     * perks at levels 1 and 3. A null item, air or no match gives 0.
     */
    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;
        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;
        for (PerkInstance perk : perks) {
            if (PERK_ID.equalsIgnoreCase(perk.perkId()) && perk.level() > max) max = perk.level();
        }
        return max;
    }

    @Override
    public void close() {
        // Clearing the field makes a second close() a no-op.
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}
