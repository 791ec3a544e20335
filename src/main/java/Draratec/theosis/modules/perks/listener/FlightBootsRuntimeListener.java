/*
 * Gives survival flight to players whose boots carry the flight boots perk, and takes it back when
 * the perk, the world, the game mode or a worn elytra no longer allow it. A repeating timer visits
 * every player. On each run it turns allowFlight on, drains hunger while the player flies, and
 * ends flight when food hits zero. Move, sneak, fall-damage, join and quit handlers adjust the
 * same shared state between runs. Flight is revoked only for players in grantedByPerk, so flight
 * switched on by other sources is left alone. When owned flight ends midair and the chest elytra
 * perk is present, gliding is handed to the chest elytra listener. start must be called to begin
 * ticking, and close undoes owned flight and unregisters the handlers.
 */
package draratec.theosis.modules.perks.listener;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.compat.BedrockPlayerSupport;
import draratec.theosis.config.ConfigService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class FlightBootsRuntimeListener implements Listener, AutoCloseable {
    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private final EquippedPerkCache perkCache;
    private final ChestElytraRuntimeListener chestElytraListener;
    private ScheduledTask task;

    /**
     * Players seen wearing the perk by tickPlayer or the Bedrock sneak handler; onMove restores
     * allowFlight on landing only for these.
     */
    private final Set<UUID> equipped = ConcurrentHashMap.newKeySet();
    /**
     * Players whose allowFlight this listener itself switched from off to on; membership means
     * ownership and is the condition for every revocation.
     */
    private final Set<UUID> grantedByPerk = ConcurrentHashMap.newKeySet();
    /**
     * Counter value of the latest run in which the player was flying on owned flight; onFall
     * measures recent flight from it.
     */
    private final Map<UUID, Integer> lastFlyingTick = new ConcurrentHashMap<>();
    /**
     * Counts timer runs, not server ticks. With refresh_ticks 10 and hunger_drain_every_ticks 10,
     * drain happens every 10 runs, which is 100 server ticks.
     */
    private volatile int tickCounter = 0;

    public FlightBootsRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService, EquippedPerkCache perkCache, ChestElytraRuntimeListener chestElytraListener) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
        this.perkCache = perkCache;
        this.chestElytraListener = chestElytraListener;
    }

    public void start() {
        // The period is clamped to at least 2 server ticks, so a configured 1 becomes 2. The first
        // run comes after 10 ticks.
        long period = Math.max(2L, config.perks().getLong("perks.registry.theosis:flight_boots.settings.refresh_ticks", 10L));
        task = TheosisScheduler.globalTimer(perksModule.plugin(), this::tickAll, 10L, period);
    }

    private void tickAll() {
        // Incremented before any player is visited, so all players in one run share one counter
        // value.
        tickCounter++;
        boolean enabled = config.perks().getBoolean("perks.registry.theosis:flight_boots.enabled", true);
        if (!enabled) {
            // While the perk is disabled, owned flight is revoked on every run, not just once.
            TheosisScheduler.players(perksModule.plugin(), this::disablePerkFlight);
            return;
        }
        TheosisScheduler.players(perksModule.plugin(), this::tickPlayer);
    }

    private void tickPlayer(Player p) {
        if (p == null || !p.isOnline()) return;
        // These modes supply their own flight, so only tracking is dropped and allowFlight is left
        // untouched.
        if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) {
            clearTrackingOnly(p);
            return;
        }
        if (isWorldDisabled(p) || isWearingVanillaElytra(p) || (p.isGliding() && hasChestElytraPerk(p))) {
            disablePerkFlight(p);
            return;
        }
        boolean hasPerk = hasFlightBootsPerk(p);
        if (hasPerk) {
            // Perk-owned flight revoked midair by onMove is restored on landing, not here.
            if (p.isOnGround() || p.getAllowFlight() || !grantedByPerk.contains(p.getUniqueId())) {
                // If allowFlight is already on, this only marks the player equipped and does not
                // take ownership.
                enablePerkFlight(p);
            }
        } else {
            disablePerkFlight(p);
        }
        UUID id = p.getUniqueId();
        // Hunger drain and the flight stamp apply only while actively flying on owned flight.
        if (!hasPerk || !grantedByPerk.contains(id) || !p.isFlying()) return;

        int drainEveryTicks = Math.max(1, config.perks().getInt("perks.registry.theosis:flight_boots.settings.hunger_drain_every_ticks", 10));
        int drainAmount = Math.max(0, config.perks().getInt("perks.registry.theosis:flight_boots.settings.hunger_drain_amount", 1));
        // For example, with every 10 and amount 1, food drops by 1 at counter values 10, 20, 30
        // and so on. An amount of 0 turns draining off, and negative settings are clamped.
        if (tickCounter % drainEveryTicks == 0 && drainAmount > 0) {
            int food = Math.max(0, p.getFoodLevel() - drainAmount);
            p.setFoodLevel(food);
            if (food <= 0) {
                p.setFlying(false);
                // remove returns true only if the flight was owned, and only then is allowFlight
                // cleared and a glide handoff considered.
                if (grantedByPerk.remove(id)) {
                    p.setAllowFlight(false);
                    if (hasChestElytraPerk(p) && !p.isOnGround() && !p.isSwimming() && !p.isInsideVehicle() && !p.isGliding()) {
                        chestElytraListener.activateGlideAfterBootsFlightDisabled(p);
                    }
                }
                p.playSound(p.getLocation(), Sound.ENTITY_PHANTOM_BITE, 0.6f, 0.75f);
            }
        }
        lastFlyingTick.put(id, tickCounter);
    }


    /**
     * Ownership is recorded only when this call actually flips allowFlight, so flight granted
     * elsewhere is never claimed.
     */
    private void enablePerkFlight(Player p) {
        UUID id = p.getUniqueId();
        equipped.add(id);
        if (!p.getAllowFlight()) {
            p.setAllowFlight(true);
            grantedByPerk.add(id);
        }
    }

    /**
     * Glide is handed off only after owned flight was really revoked, and only while the player is
     * airborne and not swimming, riding or gliding.
     */
    private void disablePerkFlight(Player p) {
        if (!revokePerkFlight(p)) return;
        if (hasChestElytraPerk(p) && !p.isOnGround() && !p.isSwimming() && !p.isInsideVehicle() && !p.isGliding()) {
            chestElytraListener.activateGlideAfterBootsFlightDisabled(p);
        }
    }

    /**
     * Tracking is always cleared. Flight itself is changed only when owned and the player is not
     * in creative or spectator.
     */
    private boolean revokePerkFlight(Player p) {
        boolean owned = clearTrackingOnly(p);
        if (!owned || p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return false;
        p.setFlying(false);
        p.setAllowFlight(false);
        return true;
    }

    /**
     * Drops the player from all three trackers and reports whether the player owned perk flight.
     */
    private boolean clearTrackingOnly(Player p) {
        UUID id = p.getUniqueId();
        equipped.remove(id);
        lastFlyingTick.remove(id);
        return grantedByPerk.remove(id);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Runs the normal per-player check 5 ticks after joining, on the player's own scheduler.
        TheosisScheduler.entityLater(perksModule.plugin(), e.getPlayer(), () -> tickPlayer(e.getPlayer()), 5L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        // MONITOR priority makes this run after other quit handlers; owned flight and all tracking
        // are removed as the player leaves.
        revokePerkFlight(e.getPlayer());
    }

    /**
     * Lets Bedrock players with flight boots start flying by pressing sneak while airborne.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBedrockSneak(PlayerToggleSneakEvent e) {
        if (!e.isSneaking()) return;
        Player p = e.getPlayer();
        if (!BedrockPlayerSupport.isBedrock(p)) return;
        if (!config.perks().getBoolean("perks.geyser_compatibility.enabled", true)) return;
        if (!config.perks().getBoolean("perks.geyser_compatibility.bedrock_sneak_air_movement_trigger", true)) return;
        // Only an airborne player who is not already flying, swimming, riding or gliding can
        // trigger flight this way.
        if (p.isFlying() || p.isOnGround() || p.isSwimming() || p.isInsideVehicle() || p.isGliding()) return;
        if (p.getGameMode() != GameMode.SURVIVAL && p.getGameMode() != GameMode.ADVENTURE) return;
        if (isWorldDisabled(p) || isWearingVanillaElytra(p) || !hasFlightBootsPerk(p)) return;
        if (!config.perks().getBoolean("perks.registry.theosis:flight_boots.enabled", true)) return;

        enablePerkFlight(p);
        // Flight is forced only if this listener owns allowFlight. Fall distance is reset and the
        // flight stamp updated, so a quick fall after this gets the recent-flight discount.
        if (grantedByPerk.contains(p.getUniqueId()) && p.getAllowFlight()) {
            p.setFlying(true);
            p.setFallDistance(0.0f);
            lastFlyingTick.put(p.getUniqueId(), tickCounter);
        }
    }

    /**
     * Revokes perk-granted allowFlight while falling fast and not flying, and restores it
     * shortly after the player lands again.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        // Pure head turns are ignored, and a null destination counts as no movement.
        if (isSamePosition(e)) return;
        UUID id = p.getUniqueId();
        if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;
        if (isWorldDisabled(p)) return;
        if (!hasFlightBootsPerk(p)) return;
        if (isWearingVanillaElytra(p)) return;
        if (!grantedByPerk.contains(id)) return;

        double disableY = config.perks().getDouble("perks.registry.theosis:flight_boots.settings.disable_allowflight_fall_y", -0.8);
        double minFallDistance = config.perks().getDouble("perks.registry.theosis:flight_boots.settings.disable_allowflight_min_fall_distance", 3.0);
        // With defaults, a player not flying whose Y velocity is -1.0 (below -0.8) and whose fall
        // distance is 4 (above 3) loses allowFlight. At -0.5 they keep it.
        if (!p.isFlying() && p.getAllowFlight() && p.getVelocity().getY() < disableY && p.getFallDistance() > minFallDistance) {
            p.setAllowFlight(false);
            if (hasChestElytraPerk(p) && !p.isOnGround() && !p.isSwimming() && !p.isInsideVehicle() && !p.isGliding()) {
                chestElytraListener.activateGlideAfterBootsFlightDisabled(p);
            }
        }

        // Continues only when the player still owns perk flight but allowFlight is off.
        if (p.getAllowFlight()) return;
        // Re-enable allowFlight shortly after ground contact.
        if (!p.isOnGround() || !equipped.contains(id)) return;
        // One tick later every condition is checked again, since the world, gear or mode may have
        // changed. allowFlight comes back only if the player is still equipped and owns it.
        TheosisScheduler.entityLater(perksModule.plugin(), p, () -> {
            if (!p.isOnline()) return;
            if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;
            if (isWorldDisabled(p)) return;
            if (!hasFlightBootsPerk(p)) return;
            if (isWearingVanillaElytra(p)) return;
            if (equipped.contains(id) && grantedByPerk.contains(id)) {
                p.setAllowFlight(true);
            }
        }, 1L);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onFall(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (e.getCause() != EntityDamageEvent.DamageCause.FALL) return;
        if (isWorldDisabled(p)) return;
        if (!hasFlightBootsPerk(p)) return;
        if (isWearingVanillaElytra(p)) return;
        if (!grantedByPerk.contains(p.getUniqueId())) return;

        int recentWindow = Math.max(0, config.perks().getInt("perks.registry.theosis:flight_boots.settings.recent_flight_window_ticks", 10));
        double recentMult = config.perks().getDouble("perks.registry.theosis:flight_boots.settings.recent_flight_fall_damage_multiplier", 0.60);
        double smallThreshold = config.perks().getDouble("perks.registry.theosis:flight_boots.settings.small_fall_distance_threshold", 4.0);
        double smallExtraMult = config.perks().getDouble("perks.registry.theosis:flight_boots.settings.small_fall_extra_multiplier", 0.50);

        int now = tickCounter;
        // With no stamp, the last flight counts as 200 runs ago, which is outside the window
        // unless it is set to 200 or more.
        int last = lastFlyingTick.getOrDefault(p.getUniqueId(), now - 200);
        int ticksSinceFlight = Math.max(0, now - last);
        double base = e.getDamage();
        // With defaults, 6 damage three runs after flight with fall distance 3.5 becomes 6 × 0.6 ×
        // 0.5 = 1.8. The window is counted in timer runs.
        double mult = ticksSinceFlight <= recentWindow ? recentMult : 1.0;
        // An empty food bar cancels the recent-flight discount but keeps the small-fall reduction,
        // so the same fall deals 3.
        if (p.getFoodLevel() <= 0) mult = 1.0;
        if (p.getFallDistance() < smallThreshold) {
            mult *= smallExtraMult;
        }
        e.setDamage(base * mult);
    }

    private boolean isWearingVanillaElytra(Player p) {
        ItemStack chest = p.getInventory().getChestplate();
        return chest != null && chest.getType() == Material.ELYTRA;
    }

    /**
     * A world counts as disabled if either the config service check or the perks list names it.
     */
    private boolean isWorldDisabled(Player p) {
        String world = p.getWorld().getName();
        if (config.isPerkWorldDisabled(world)) return true;
        return config.perks().getStringList("perks.disabled_worlds").contains(world);
    }

    /**
     * The equipped-perk cache is tried first. Bedrock players fall back to reading the boots
     * directly.
     */
    private boolean hasFlightBootsPerk(Player p) {
        if (perkCache != null && perkCache.has(p, EquipmentSlot.FEET, "theosis:flight_boots")) {
            return true;
        }
        return BedrockPlayerSupport.isBedrock(p)
                && hasPerkDirect(p.getInventory().getBoots(), "theosis:flight_boots");
    }

    private boolean hasChestElytraPerk(Player p) {
        if (perkCache != null && perkCache.has(p, EquipmentSlot.CHEST, "theosis:chest_elytra")) {
            return true;
        }
        return BedrockPlayerSupport.isBedrock(p)
                && hasPerkDirect(p.getInventory().getChestplate(), "theosis:chest_elytra");
    }

    /**
     * Empty or air items have no perks. Null entries are skipped, and IDs are compared without
     * regard to case.
     */
    private boolean hasPerkDirect(ItemStack item, String perkId) {
        if (item == null || item.getType().isAir()) return false;
        return itemService.getPerks(item).stream()
                .anyMatch(perk -> perk != null
                        && perk.perkId() != null
                        && perk.perkId().equalsIgnoreCase(perkId));
    }

    private boolean isSamePosition(PlayerMoveEvent e) {
        if (e.getTo() == null) return true;
        // Coordinates are compared for exact equality, so any positional change counts as
        // movement.
        return e.getFrom().getX() == e.getTo().getX()
                && e.getFrom().getY() == e.getTo().getY()
                && e.getFrom().getZ() == e.getTo().getZ();
    }

    @Override
    public void close() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // The snapshot is taken before the sets are cleared below, so the per-player callback
        // checks ownership against it rather than the live set.
        Set<UUID> ownedFlight = Set.copyOf(grantedByPerk);
        TheosisScheduler.players(perksModule.plugin(), p -> {
            if (!ownedFlight.contains(p.getUniqueId())) return;
            if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;
            p.setFlying(false);
            p.setAllowFlight(false);
        });
        equipped.clear();
        grantedByPerk.clear();
        lastFlyingTick.clear();
        // Detaches every handler of this instance, so no event reaches it after close.
        HandlerList.unregisterAll(this);
    }

}
