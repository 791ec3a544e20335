/*
 * Protects a player with the anchor plate perk on the chestplate from Levitation caused by shulker
 * bullets. A bullet hit records a protection deadline and schedules a one-tick-later removal of
 * Levitation. A repeating timer keeps removing Levitation while that deadline lies in the future.
 * The hit handler and tick() share the recentShulkerHits map. start() must run for the timer to
 * exist, and close() cancels it.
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
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.entity.ShulkerBullet;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

public final class AnchorPlateRuntimeListener implements Listener, AutoCloseable {
    private static final String PERK_ID = "theosis:anchor_plate";
    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Maps a player's UUID to the epoch millisecond at which protection ends. Entries are
     * overwritten on each hit and never removed here, and tick() ignores expired ones.
     */
    private final Map<UUID, Long> recentShulkerHits = new ConcurrentHashMap<>();
    private ScheduledTask task;

    public AnchorPlateRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    public void start() {
        // The refresh interval is at least 2 ticks, and the first pass runs 2 ticks after start().
        long refreshTicks = Math.max(2L, config.perks().getLong("perks.registry." + PERK_ID + ".settings.refresh_ticks", 2L));
        this.task = TheosisScheduler.globalTimer(perksModule.plugin(), this::tick, 2L, refreshTicks);
    }

    /**
     * MONITOR with ignoreCancelled reacts only to hits that really land and leaves the damage
     * itself untouched.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShulkerBulletHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!(event.getDamager() instanceof ShulkerBullet)) return;
        if (config.isPerkWorldDisabled(player.getWorld().getName())
                || config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) {
            return;
        }

        ItemStack chest = player.getInventory().getChestplate();
        if (getPerkLevel(chest) <= 0) return;

        String path = "perks.registry." + PERK_ID + ".settings.";
        // The window is at least 250 ms. With the default 3000 ms and 2-tick passes at the nominal
        // 20 ticks per second, about 30 passes fall inside it.
        long protectWindowMs = Math.max(250L, config.perks().getLong(path + "protect_window_ms", 3000L));
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);
        boolean particles = config.perks().getBoolean(path + "particles", true);

        // A new hit replaces the deadline, so the window always counts from the latest bullet.
        recentShulkerHits.put(player.getUniqueId(), System.currentTimeMillis() + protectWindowMs);
        // Levitation is applied after the damage event, so strip it one tick later.
        TheosisScheduler.entityLater(perksModule.plugin(), player, () -> {
            // The player may have left during the tick that passed.
            if (!player.isOnline()) return;
            // This delayed removal runs without re-checking the world or the chestplate.
            player.removePotionEffect(PotionEffectType.LEVITATION);
        }, 1L);

        if (particles) {
            player.getWorld().spawnParticle(Particle.PORTAL, player.getLocation().add(0, 1, 0), 18, 0.25, 0.45, 0.25, 0.05);
        }
        if (playSound) {
            player.playSound(player.getLocation(), Sound.ENTITY_SHULKER_BULLET_HIT, 0.75f, 1.2f);
            player.playSound(player.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.55f, 1.55f);
        }
    }

    private void tick() {
        // One timestamp is shared by every player in this pass.
        long now = System.currentTimeMillis();
        TheosisScheduler.players(perksModule.plugin(), player -> {
            if (!player.isOnline()) return;
            if (player.getGameMode() == GameMode.SPECTATOR) return;
            Long until = recentShulkerHits.get(player.getUniqueId());
            // The deadline test comes before the config and item lookups, so most players are
            // dropped cheaply. A deadline equal to now still counts as protected.
            if (until == null || until < now) return;
            if (config.isPerkWorldDisabled(player.getWorld().getName())
                    || config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) {
                return;
            }
            ItemStack chest = player.getInventory().getChestplate();
            // The chestplate is re-checked on every pass, so removing it ends protection even
            // inside the window.
            if (getPerkLevel(chest) <= 0) return;

            if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
                player.removePotionEffect(PotionEffectType.LEVITATION);
            }
        });
    }

    /**
     * Highest level among perks whose id matches case-insensitively. Null, air or no match gives
     * 0.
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
        // Only the timer is stopped. Recorded deadlines stay in the map.
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}
