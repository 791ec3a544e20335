/*
 * Protects a player for a short window after an ender-pearl teleport, provided their leggings
 * carry the enderblock perk. onPearlTeleport stores the teleport time per player UUID and
 * schedules removal of that entry. onDamage and onDamageByEntity read the map through
 * isWithinPearlWindow and cancel fall, projectile and pearl-dealt damage. Both damage handlers
 * re-check game mode, world, toggle and leggings at damage time, so removing the leggings inside
 * the window ends the protection. onQuit and close discard entries.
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
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Enderblock.
 *
 * Идея фичи:
 * - если игрок телепортируется через ender pearl и в этот момент на леггинсах есть Enderblock,
 *   то для него не проходит fall damage и урон эндер-жемчугом в короткое окно после телепорта.
 */
public final class EnderblockRuntimeListener implements Listener, AutoCloseable {
    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Maps UUID to the millisecond time of the last qualifying pearl teleport; a missing entry
     * means no protection.
     */
    private final Map<UUID, Long> recentPearlTeleport = new ConcurrentHashMap<>();

    public EnderblockRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * With ignoreCancelled, a teleport already cancelled by an earlier handler starts no window.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPearlTeleport(PlayerTeleportEvent e) {
        if (e.getCause() != PlayerTeleportEvent.TeleportCause.ENDER_PEARL) return;
        Player p = e.getPlayer();
        if (!canUse(p) || isWorldDisabled(p)) return;
        if (!isPerkEnabled()) return;

        ItemStack legs = p.getInventory().getLeggings();
        if (!hasPerk(legs)) return;

        // Kept in a local so the cleanup task can tell whether its entry has since been replaced.
        long now = System.currentTimeMillis();
        recentPearlTeleport.put(p.getUniqueId(), now);

        // автоочистка
        long windowMs = getWindowMs();
        // Delay converts milliseconds to ticks at 50 ms each, plus 2 ticks, minimum 5: the default
        // 1500 ms gives 32 ticks. The entry is removed only if it still holds this teleport's
        // time, so a newer pearl keeps its own window.
        TheosisScheduler.entityLater(perksModule.plugin(), p, () -> {
            Long ts = recentPearlTeleport.get(p.getUniqueId());
            if (ts != null && ts == now) {
                recentPearlTeleport.remove(p.getUniqueId());
            }
        }, Math.max(5L, windowMs / 50L + 2L));
        
        // лёгкий визуал
        TheosisScheduler.entity(perksModule.plugin(), p,
                () -> {
                    // Particle or sound failures are swallowed so they cannot affect the teleport.
                    try {
                        p.getWorld().spawnParticle(Particle.PORTAL, p.getLocation().add(0, 1, 0), 20, 0.35, 0.5, 0.35, 0.05);
                        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.5f, 1.15f);
                    } catch (Throwable ignored) {
                    }

                });


    }

    /**
     * ignoreCancelled is false, so this also sees events other handlers already cancelled;
     * cancelling again does no harm.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (!canUse(p) || isWorldDisabled(p)) return;
        if (!isPerkEnabled()) return;

        ItemStack legs = p.getInventory().getLeggings();
        if (!hasPerk(legs)) return;

        if (!isWithinPearlWindow(p)) return;

        EntityDamageEvent.DamageCause cause = e.getCause();
        // Any projectile damage inside the window is cancelled here, not only pearl damage.
        if (cause == EntityDamageEvent.DamageCause.FALL ||
            cause == EntityDamageEvent.DamageCause.PROJECTILE) {
            // Zeroing the damage also covers later handlers that look at the amount regardless of
            // cancellation.
            e.setCancelled(true);
            // на всякий случай
            e.setDamage(0);
        }
    }

    /**
     * EntityDamageByEntityEvent is a subtype of EntityDamageEvent, so onDamage sees the same
     * event. This handler adds the case where an ender pearl is the damager, whatever cause is
     * reported.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onDamageByEntity(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (!canUse(p) || isWorldDisabled(p)) return;
        if (!isPerkEnabled()) return;

        ItemStack legs = p.getInventory().getLeggings();
        if (!hasPerk(legs)) return;

        if (!isWithinPearlWindow(p)) return;

        // отменяем только урон от самого эндер-жемчуга
        if (e.getDamager() instanceof EnderPearl) {
            e.setCancelled(true);
            e.setDamage(0);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        recentPearlTeleport.remove(e.getPlayer().getUniqueId());
    }

    /**
     * A missing entry reads as 0, so now minus 0 far exceeds any window. Example: with the default
     * 1500 ms, damage 1200 ms after the teleport is inside the window.
     */
    private boolean isWithinPearlWindow(Player p) {
        long now = System.currentTimeMillis();
        long last = recentPearlTeleport.getOrDefault(p.getUniqueId(), 0L);
        long windowMs = getWindowMs();
        return now - last <= windowMs;
    }

    private long getWindowMs() {
        // Floor of 250 ms; the default is 1500.
        return Math.max(250, config.perks().getLong("perks.registry.theosis:enderblock.settings.damage_cancel_window_ms", 1500));
    }

    private boolean isPerkEnabled() {
        return config.perks().getBoolean("perks.registry.theosis:enderblock.enabled", true);
    }

    private boolean hasPerk(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null || perks.isEmpty()) return false;
        for (PerkInstance pi : perks) {
            if (pi == null) continue;
            // A null perkId never matches, because equalsIgnoreCase(null) is false.
            if ("theosis:enderblock".equalsIgnoreCase(pi.perkId())) return true;
        }
        return false;
    }

    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    private boolean isWorldDisabled(Player p) {
        String world = p.getWorld().getName();
        if (config.isPerkWorldDisabled(world)) return true;
        if (config.perks().getStringList("perks.disabled_worlds").contains(world)) return true;
        // The per-perk blacklist is matched ignoring case, while perks.disabled_worlds above needs
        // an exact match.
        return config.perks().getStringList("perks.registry.theosis:enderblock.worlds_blacklist")
            .stream().anyMatch(w -> w.equalsIgnoreCase(world));
    }

    @Override
    public void close() {
        // Clearing first drops every window, so protection ends with the listener.
        recentPearlTeleport.clear();
        HandlerList.unregisterAll(this);
    }
}
