/*
 * Turns a horse whose saddle or horse armor carries the theosis:pegasus_mount perk into a flying
 * mount, and drains the horse's health while it flies. A second jump press inside a configured
 * window in onHorseJump registers the horse in the flight maps, with start and drain timestamps.
 * The repeating run() tick then steers the horse's velocity from the rider's look and sneak state
 * and applies the drain. It ends flight on landing, on reaching the health floor, or when the
 * perk, game mode or world no longer allow it. stopFlight clears the horse's state and starts a
 * relaunch cooldown, and a dismount from a flying horse is cancelled unless the rider
 * double-tapped sneak. start() loads settings and schedules the tick, and close() cancels it,
 * restores gravity and unregisters the handlers.
 */
package draratec.theosis.modules.perks.listener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ActionBarCompat;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisScheduler;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.entity.HorseJumpEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.AbstractHorseInventory;
import org.bukkit.inventory.HorseInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Registered both as an event listener and as the Runnable that the global timer calls; close()
 * undoes start() and the handler registration.
 */
public final class PegasusMountRuntimeListener implements Listener, AutoCloseable, Runnable {

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private final LangService lang;

    /**
     * Handle returned by TheosisScheduler.globalTimer; it is null before start() and after
     * close().
     */
    private ScheduledTask task;

    /**
     * Horse UUIDs that are currently flying; membership is what separates a flying horse from one
     * that is merely ridden, both in run() and in the event handlers.
     */
    private final Set<UUID> activeMounts = ConcurrentHashMap.newKeySet();
    /**
     * The same flying horses, mapped to their entity, so the sweep at the start of run() can
     * revisit them without finding them through a rider.
     */
    private final Map<UUID, AbstractHorse> activeMountRefs = new ConcurrentHashMap<>();
    /**
     * Wall-clock milliseconds when flight began; applyFlightDrain derives the grace period and
     * fatigue steps from it.
     */
    private final Map<UUID, Long> flightStartMs = new ConcurrentHashMap<>();

    /**
     * Per-horse time before which a new launch is refused. stopFlight sets it; cleanupMountState
     * and close remove it.
     */
    private final Map<UUID, Long> relaunchCooldownUntilMs = new ConcurrentHashMap<>();
    /**
     * Time of the last drain; it limits applyFlightDrain to one application per drainEveryTicks
     * interval.
     */
    private final Map<UUID, Long> lastDrainTickMs = new ConcurrentHashMap<>();

    /**
     * Keyed by player UUID, unlike the horse-keyed maps above; it holds the time of the last sneak
     * press for double-tap detection.
     */
    private final Map<UUID, Long> lastSneakPress = new ConcurrentHashMap<>();
    /**
     * Players allowed to complete their next dismount from a flying horse; onDismount consumes the
     * entry once.
     */
    private final Set<UUID> allowDismount = ConcurrentHashMap.newKeySet();

    /**
     * Player-keyed time of the last jump press, compared with doubleJumpWindowMs to detect the
     * double jump that starts flight.
     */
    private final Map<UUID, Long> lastJumpPressMs = new ConcurrentHashMap<>();

    /**
     * volatile because reloadCachedSettings swaps the whole object while the timer and the events
     * read it; readers copy it into a local so that one pass sees a single snapshot.
     */
    private volatile Settings settings = new Settings();

    // Micro-cachés
    private record HorsePerkCache(boolean has, long expiresAtMs) {}
    /**
     * Holds the result of scanning a horse's saddle and armor for the perk until expiresAtMs, so
     * per-tick and per-event checks do not re-read item perks each time.
     */
    private final Map<UUID, HorsePerkCache> horsePerkCache = new ConcurrentHashMap<>();
    /**
     * Next time at which a flying horse is verified again inside run(); it is set from
     * perkRecheckTicks.
     */
    private final Map<UUID, Long> nextPerkRecheckAtMs = new ConcurrentHashMap<>();

    /**
     * Per-tick multipliers on horizontal speed: a milder decay while moving, a stronger one
     * without movement, and an extra brake on top while sneaking. For example, moving while
     * sneaking keeps 0.90 × 0.60 = 0.54 of the speed per tick.
     */
    private static final double FRICTION_INPUT = 0.90;
    private static final double FRICTION_NO_INPUT = 0.80;
    private static final double FRICTION_BRAKE = 0.60;

    public PegasusMountRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService, LangService lang) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
        this.lang = lang;
    }

    /**
     * Settings are loaded first so the period comes from config. The period is used as both delay
     * and repeat interval, and a later reload does not reschedule the task.
     */
    public void start() {
        reloadCachedSettings();
        long period = Math.max(1L, settings.tickInterval);
        this.task = TheosisScheduler.globalTimer(perksModule.plugin(), this, period, period);
    }

    /**
     * Clears both perk caches so entries computed under the old TTL and recheck interval do not
     * stay in use.
     */
    public void reloadCachedSettings() {
        this.settings = Settings.load(config, perkBase());
        horsePerkCache.clear();
        nextPerkRecheckAtMs.clear();
    }

    @Override
    public void run() {
        final Settings s = settings;
        // When disabled, the whole tick does nothing, including the stale-mount sweep below.
        if (!s.enabled) return;

        // For every tracked horse, a check is queued on the entity's own scheduler: a horse that
        // is invalid, dead or riderless gets gravity back and loses its state. The second callback
        // clears only the state, without touching the entity.
        for (var entry : activeMountRefs.entrySet()) {
            final UUID id = entry.getKey();
            final AbstractHorse horse = entry.getValue();
            TheosisScheduler.entity(perksModule.plugin(), horse,
                    () -> {
                        if (!horse.isValid() || horse.isDead() || getRider(horse) == null) cleanupMount(id, horse);
                    },
                    () -> cleanupMountState(id)
            );
        }

        // One timestamp is shared by the whole player pass, so cache expiry and drain timing
        // compare against the same instant.
        final long now = System.currentTimeMillis();

        // Visits players rather than horses; only riders of an AbstractHorse continue, and the
        // horse is reached through its rider.
        TheosisScheduler.players(perksModule.plugin(), rider -> {
            Entity v = rider.getVehicle();
            if (!(v instanceof AbstractHorse horse)) return;

            final UUID hid = horse.getUniqueId();
            // If the game mode, world or perk forbids flight, the horse loses flight silently.
            // Gravity is restored only if it was flying, and the state is dropped without the
            // message or cooldown that stopFlight gives. Any existing relaunch cooldown is kept.
            if (!canUse(rider) || s.isWorldDisabled(rider.getWorld().getName()) || !horseHasPegasusPerkCached(horse, now, s.horsePerkCacheTtlMs)) {
                if (activeMounts.remove(hid)) {
                    try { horse.setGravity(true); } catch (Throwable ignored) {}
                }
                activeMountRefs.remove(hid);
                flightStartMs.remove(hid);
                lastDrainTickMs.remove(hid);
                nextPerkRecheckAtMs.remove(hid);
                return;
            }

            // Ridden but not flying: gravity is set back on every tick for such horses.
            final boolean flying = activeMounts.contains(hid);
            if (!flying) {
                try { horse.setGravity(true); } catch (Throwable ignored) {}
                return;
            }

            long recheckAt = nextPerkRecheckAtMs.getOrDefault(hid, 0L);
            if (now >= recheckAt) {
                // Schedules the next verification at 50 ms per tick; with 20 ticks that is now +
                // 1000 ms.
                nextPerkRecheckAtMs.put(hid, now + (s.perkRecheckTicks * 50L));
                if (!horseHasPegasusPerkCached(horse, now, s.horsePerkCacheTtlMs)) {
                    stopFlight(horse, false);
                    return;
                }
            }

            // Touching the ground ends flight the normal way, without exhaustion effects, and
            // starts the relaunch cooldown.
            if (horse.isOnGround()) {
                stopFlight(horse, false);
                return;
            }
            // A horse already at or below the floor is stopped as exhausted before any drain is
            // applied.
            if (horse.getHealth() <= s.minHorseHealthLeft) {
                stopFlight(horse, true);
                Player p = getRider(horse);
                if (p != null) actionbarLang(p,
                        "perks.pegasus_mount.runtime.exhausted_min_health",
                        "§cPegasus agotado §7(vida mínima alcanzada)");
                return;
            }

            // The drain can bring health exactly down to the floor, because its target is clamped
            // there, so the test that follows stops flight on the same tick. Example: health 5,
            // drain 2, floor 4 gives a target of 4, and the horse is exhausted.
            applyFlightDrain(horse, rider, s, now);
            if (horse.isDead() || horse.getHealth() <= s.minHorseHealthLeft) {
                stopFlight(horse, true);
                Player p = getRider(horse);
                if (p != null) actionbar(p, "§cPegasus agotado §7(vida mínima alcanzada)");
                return;
            }

            // Gravity is switched off and fall distance zeroed every tick while flying, so the
            // horse hovers and builds up no fall distance during flight.
            try { horse.setGravity(false); } catch (Throwable ignored) {}
            horse.setFallDistance(0.0f);

            Vector vel = horse.getVelocity();

            // Eje Y
            if (rider.isSneaking()) {
                // Sneaking lowers Y by downSpeed each tick, limited to -2.5 × downSpeed (-0.625 by
                // default). Otherwise any downward speed is zeroed to hold altitude, while upward
                // speed from a jump boost is left alone.
                double newY = vel.getY() - s.downSpeed;
                if (newY < -s.downSpeed * 2.5) newY = -s.downSpeed * 2.5;
                vel.setY(newY);
            } else {
                if (vel.getY() < 0) vel.setY(0);
            }

            // Eje XZ
            Vector horiz = new Vector(vel.getX(), 0, vel.getZ());
            // Input is inferred from existing horizontal speed above 0.02 blocks per tick (0.0004
            // squared), not read from the rider's keys.
            boolean hasInput = horiz.lengthSquared() > 0.0004;

            if (hasInput) {
                // Adds airAccel along the rider's look direction flattened to the horizontal.
                // Looking straight up or down leaves a near-zero vector, which is skipped rather
                // than normalized.
                Vector inputDir = rider.getLocation().getDirection().setY(0);
                if (inputDir.lengthSquared() > 0.0001) horiz.add(inputDir.normalize().multiply(s.airAccel));
                horiz.multiply(FRICTION_INPUT);
            } else {
                horiz.multiply(FRICTION_NO_INPUT);
            }
            if (rider.isSneaking()) horiz.multiply(FRICTION_BRAKE);

            double speed = horiz.length();
            // Scales speed down to maxHorSpeed while keeping direction; for example, 6.0 with a
            // maximum of 5.4 is multiplied by 0.9. A remainder below 0.02 is snapped to zero so
            // the horse stops instead of drifting.
            if (speed > s.maxHorSpeed && speed > 0.0001) horiz.multiply(s.maxHorSpeed / speed);
            if (horiz.lengthSquared() < 0.0004) { horiz.setX(0); horiz.setZ(0); }

            // Only X and Z are copied back; Y keeps the value chosen above.
            vel.setX(horiz.getX());
            vel.setZ(horiz.getZ());
            horse.setVelocity(vel);

            spawnFlightParticles(horse, rider);

            PotionEffect cur = horse.getPotionEffect(PotionEffectType.SLOW_FALLING);
            // A 4-tick slow-falling effect is renewed when 2 or fewer ticks remain, so it stays on
            // throughout flight. It is created as ambient, with no particles and with its icon
            // shown.
            if (cur == null || cur.getDuration() <= 2) {
                horse.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 4, 0, true, false, true));
            }
        });
    }

    /**
     * Used when the horse itself is gone or riderless: gravity is restored first, then every
     * per-horse entry is removed, including the relaunch cooldown.
     */
    private void cleanupMount(UUID id, AbstractHorse horse) {
        try { horse.setGravity(true); } catch (Throwable ignored) {}
        cleanupMountState(id);
    }

    /**
     * Clears every horse-keyed map except horsePerkCache; the player-keyed maps are left to onQuit
     * and close.
     */
    private void cleanupMountState(UUID id) {
        activeMounts.remove(id);
        activeMountRefs.remove(id);
        flightStartMs.remove(id);
        lastDrainTickMs.remove(id);
        relaunchCooldownUntilMs.remove(id);
        nextPerkRecheckAtMs.remove(id);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        // Ends flight for a rider who quits, which also starts the horse's cooldown, then drops
        // that player's input state.
        if (p.getVehicle() instanceof AbstractHorse horse) stopFlight(horse, false);
        UUID pid = p.getUniqueId();
        lastSneakPress.remove(pid);
        allowDismount.remove(pid);
        lastJumpPressMs.remove(pid);
    }

    @EventHandler(ignoreCancelled = true)
    public void onToggleSneak(PlayerToggleSneakEvent e) {
        Player p = e.getPlayer();
        if (!(p.getVehicle() instanceof AbstractHorse horse)) return;
        if (!activeMounts.contains(horse.getUniqueId())) return;
        long now = System.currentTimeMillis();
        if (!horseHasPegasusPerkCached(horse, now, settings.horsePerkCacheTtlMs)) return;

        // Only presses are timed, not releases. Two presses on a flying perk horse within 350 ms
        // permit a dismount; for example, presses at 1000 and 1300 ms are 300 ms apart.
        if (e.isSneaking()) {
            long last = lastSneakPress.getOrDefault(p.getUniqueId(), 0L);
            lastSneakPress.put(p.getUniqueId(), now);
            if (now - last <= 350L) allowDismount.add(p.getUniqueId());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDismount(EntityDismountEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (!(e.getDismounted() instanceof AbstractHorse horse)) return;
        if (!activeMounts.contains(horse.getUniqueId())) return;
        long now = System.currentTimeMillis();
        if (!horseHasPegasusPerkCached(horse, now, settings.horsePerkCacheTtlMs)) return;

        UUID pid = p.getUniqueId();
        // The allowance is consumed and flight ends. Without it the dismount is cancelled, so a
        // single sneak press on a flying horse only makes it descend in run().
        if (allowDismount.remove(pid)) { stopFlight(horse, false); return; }
        e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.NORMAL)
    public void onHorseJump(HorseJumpEvent e) {
        // Check order: rider and game mode/world, the enabled flag, the perk, the relaunch
        // cooldown, then the health floor. After these, the press either boosts a flying horse or
        // counts toward the double press that starts flight.
        final Settings s = settings;
        AbstractHorse horse = e.getEntity();
        Player rider = getRider(horse);
        if (rider == null) return;
        if (!canUse(rider) || s.isWorldDisabled(rider.getWorld().getName())) return;
        if (!s.enabled) return;

        final long now = System.currentTimeMillis();
        if (!horseHasPegasusPerkCached(horse, now, s.horsePerkCacheTtlMs)) return;

        UUID hid = horse.getUniqueId();
        UUID pid = rider.getUniqueId();

        long cdUntil = relaunchCooldownUntilMs.getOrDefault(hid, 0L);
        if (now < cdUntil) {
            long leftMs = cdUntil - now;
            // Time left is shown in seconds with one decimal; for example, 2300 ms left shows as
            // 2.3.
            double sec = leftMs / 1000.0;
            actionbarLangFmt(rider,
                    "perks.pegasus_mount.runtime.recharging",
                    "§7Pegasus recargando: §e%.1fs", sec);
            return;
        }
        if (horse.getHealth() <= s.minHorseHealthLeft) {
            actionbarLang(rider,
                    "perks.pegasus_mount.runtime.too_tired",
                    "§cEl caballo está muy cansado para volar");
            rider.getWorld().playSound(rider.getLocation(), Sound.ENTITY_HORSE_BREATHE, 0.8f, 0.8f);
            return;
        }

        // Already flying: every jump gives another vertical boost, with no double press needed.
        if (activeMounts.contains(hid)) {
            doJumpBoost(horse, rider, true, s);
            return;
        }

        long last = lastJumpPressMs.getOrDefault(pid, 0L);
        // The time is stored before the window test, so each press is compared with the one before
        // it. With a 450 ms window, presses 400 ms apart activate flight, while presses 500 ms
        // apart only repeat the prompt.
        lastJumpPressMs.put(pid, now);

        if (now - last > s.doubleJumpWindowMs) {
            actionbarLang(rider,
                    "perks.pegasus_mount.runtime.double_jump_prompt",
                    "§dPegasus §7• pulsa salto otra vez para activar");
            return;
        }

        // Registers the horse in all flight maps together. The drain clock starts now, so the
        // first drain comes one drain interval later, and the first verification comes
        // perkRecheckTicks later.
        activeMounts.add(hid);
        activeMountRefs.put(hid, horse);
        flightStartMs.put(hid, now);
        lastDrainTickMs.put(hid, now);
        nextPerkRecheckAtMs.put(hid, now + (s.perkRecheckTicks * 50L));
        try { horse.setGravity(false); } catch (Throwable ignored) {}
        rider.getWorld().playSound(rider.getLocation(), Sound.ENTITY_HORSE_JUMP, 1f, 1.2f);
        rider.getWorld().playSound(rider.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 0.35f, 1.6f);

        actionbarLang(rider,
                "perks.pegasus_mount.runtime.activated",
                "§dPegasus activado §7✦");
        doJumpBoost(horse, rider, false, s);
    }

    /**
     * Sets the vertical speed rather than adding to it, so repeated presses do not stack height;
     * the launch shows 12 particles and an in-flight boost shows 8.
     */
    private void doJumpBoost(AbstractHorse horse, Player rider, boolean inFlightBoost, Settings s) {
        double boost = inFlightBoost ? s.repeatJumpBoost : s.jumpBoost;
        Vector v = horse.getVelocity();
        v.setY(boost);
        horse.setVelocity(v);
        horse.getWorld().spawnParticle(Particle.CRIT, horse.getLocation().add(0, 1.2, 0), inFlightBoost ? 8 : 12, 0.35, 0.25, 0.35, 0.02);
    }

    private void applyFlightDrain(AbstractHorse horse, Player rider, Settings s, long now) {
        UUID hid = horse.getUniqueId();

        // Interval check: with drainEveryTicks 20 (1000 ms), a call 600 ms after the last drain
        // returns without change. The timestamp is updated before the grace test, so the fatigue
        // display during grace is rate-limited too.
        long everyMs = s.drainEveryTicks * 50L;
        long last = lastDrainTickMs.getOrDefault(hid, 0L);
        if (now - last < everyMs) return;
        lastDrainTickMs.put(hid, now);

        long started = flightStartMs.getOrDefault(hid, now);
        long elapsedMs = Math.max(0L, now - started);

        long graceMs = s.startupGraceTicks * 50L;
        if (elapsedMs < graceMs) {
            visualFatigue(rider, horse, 0, 0.0);
            return;
        }

        // Drain per interval is the base or sprint amount plus whole fatigue steps times the
        // extra. With defaults, 10 s into flight with a 2 s grace gives 8000 / 4000 = 2 steps, so
        // a walking drain of 1.0 + 2 × 0.5 = 2.0 health.
        double drain = rider.isSprinting() ? s.drainHealthSprinting : s.drainHealthBase;
        long effectiveMs = Math.max(0L, elapsedMs - graceMs);
        int steps = (int) (effectiveMs / (s.fatigueStepSeconds * 1000L));
        drain += (steps * s.fatigueExtraPerStep);

        double current = horse.getHealth();
        // The target is clamped to the floor. A horse already at the floor gets target equal to
        // current, so nothing is applied or shown.
        double target = Math.max(s.minHorseHealthLeft, current - drain);
        if (target < current) {
            try { horse.setHealth(target); } catch (Throwable ignored) {}
            visualFatigue(rider, horse, steps, drain);
        }
    }

    /**
     * Stage 0 is shown during grace. The breath pitch drops 0.05 per stage down to 0.7, and stages
     * above 3 share the critical label.
     */
    private void visualFatigue(Player rider, AbstractHorse horse, int fatigueStage, double drainApplied) {
        var w = horse.getWorld();
        w.spawnParticle(Particle.CLOUD, horse.getLocation().add(0, 1, 0), 3, 0.25, 0.08, 0.25, 0.01);
        if (fatigueStage >= 1) w.spawnParticle(Particle.SMOKE, horse.getLocation().add(0, 1.2, 0), 2, 0.2, 0.1, 0.2, 0.005);

        float pitch = (float) Math.max(0.7, 1.2 - (fatigueStage * 0.05));
        w.playSound(horse.getLocation(), Sound.ENTITY_HORSE_BREATHE, 0.35f, pitch);

        String stageText = switch (Math.min(fatigueStage, 3)) {
            case 0 -> tr(rider, "perks.pegasus_mount.runtime.fatigue_low",      "§aFatiga baja");
            case 1 -> tr(rider, "perks.pegasus_mount.runtime.fatigue_medium",   "§eFatiga media");
            case 2 -> tr(rider, "perks.pegasus_mount.runtime.fatigue_high",     "§6Fatiga alta");
            default -> tr(rider, "perks.pegasus_mount.runtime.fatigue_critical","§cFatiga crítica");
        };

        actionbarLangFmt(
                rider,
                "perks.pegasus_mount.runtime.fatigue_bar",
                "§dPegasus §7• %s §8(-%s❤)",
                stageText, formatHalfHearts(drainApplied)
        );
    }

    /**
     * Health units are half hearts. Whole results print without decimals, so 2.0 gives "1" and 3.0
     * gives "1.5".
     */
    private String formatHalfHearts(double healthUnits) {
        double hearts = healthUnits / 2.0;
        if (Math.abs(hearts - Math.rint(hearts)) < 1e-9) {
            return String.valueOf((int) Math.rint(hearts));
        }
        return String.format(Locale.ROOT, "%.1f", hearts);
    }

    private void spawnFlightParticles(AbstractHorse horse, Player rider) {
        var w = horse.getWorld();
        boolean sprint = rider.isSprinting();
        // Sprinting spawns more clouds and adds an END_ROD particle higher up.
        w.spawnParticle(Particle.CLOUD, horse.getLocation().add(0, 0.15, 0), sprint ? 5 : 3, 0.28, 0.08, 0.28, 0.01);
        if (sprint) w.spawnParticle(Particle.END_ROD, horse.getLocation().add(0, 1.0, 0), 1, 0.15, 0.15, 0.15, 0.0);
    }

    /**
     * Every flight end clears the state, restores gravity and discards the fall distance gathered
     * so far. It also starts the relaunch cooldown (100 ticks = 5000 ms by default) and gives
     * feedback that depends on whether the horse is exhausted.
     */
    private void stopFlight(AbstractHorse horse, boolean exhausted) {
        UUID hid = horse.getUniqueId();
        activeMounts.remove(hid);
        activeMountRefs.remove(hid);
        flightStartMs.remove(hid);
        lastDrainTickMs.remove(hid);
        nextPerkRecheckAtMs.remove(hid);

        try { horse.setGravity(true); } catch (Throwable ignored) {}
        horse.setFallDistance(0.0f);

        long relaunchMs = settings.relaunchCooldownTicks * 50L;
        relaunchCooldownUntilMs.put(hid, System.currentTimeMillis() + relaunchMs);

        Player rider = getRider(horse);
        if (rider != null) {
            if (exhausted) {
                rider.getWorld().playSound(rider.getLocation(), Sound.ENTITY_HORSE_BREATHE, 0.9f, 0.7f);
                rider.getWorld().spawnParticle(Particle.SMOKE, horse.getLocation().add(0, 1.1, 0), 8, 0.3, 0.2, 0.3, 0.01);
                actionbarLang(rider,
                        "perks.pegasus_mount.runtime.deactivated_exhausted",
                        "§cPegasus desactivado §7• agotado");
            } else {
                rider.getWorld().playSound(rider.getLocation(), Sound.ENTITY_HORSE_LAND, 0.8f, 1.0f);
                actionbarLang(rider,
                        "perks.pegasus_mount.runtime.deactivated",
                        "§7Pegasus desactivado");
            }
        }
    }

    private Player getRider(AbstractHorse horse) {
        // Only the first passenger counts, and only if it is a player; a null horse, an empty list
        // or an exception all give null.
        if (horse == null) return null;
        try {
            var passengers = horse.getPassengers();
            if (passengers == null || passengers.isEmpty()) return null;
            Entity first = passengers.get(0);
            return (first instanceof Player p) ? p : null;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Returns the cached answer until it expires, otherwise rescans and caches the result until
     * now plus the TTL. Negative results are cached too, so a newly equipped perk item can take up
     * to the TTL to count.
     */
    private boolean horseHasPegasusPerkCached(AbstractHorse horse, long now, long ttlMs) {
        UUID hid = horse.getUniqueId();
        HorsePerkCache c = horsePerkCache.get(hid);
        if (c != null && now < c.expiresAtMs()) return c.has();
        boolean has = horseHasPegasusPerkRaw(horse);
        horsePerkCache.put(hid, new HorsePerkCache(has, now + ttlMs));
        return has;
    }

    /**
     * Armor is read only when the inventory is a HorseInventory; other horse kinds are checked by
     * saddle alone. Any exception counts as no perk.
     */
    private boolean horseHasPegasusPerkRaw(AbstractHorse horse) {
        try {
            AbstractHorseInventory inv = horse.getInventory();
            if (inv == null) return false;

            ItemStack saddle = null;
            ItemStack armor = null;

            try { saddle = inv.getSaddle(); } catch (Throwable ignored) {}
            try {
                if (inv instanceof HorseInventory hi) armor = hi.getArmor();
            } catch (Throwable ignored) {}

            return hasPerk(armor, "theosis:pegasus_mount") || hasPerk(saddle, "theosis:pegasus_mount");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Air or null items have no perk. Null entries and null ids are skipped, and the id match
     * ignores case.
     */
    private boolean hasPerk(ItemStack item, String perkId) {
        if (item == null || item.getType().isAir()) return false;
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null || perks.isEmpty()) return false;
        for (PerkInstance p : perks) {
            if (p != null && p.perkId() != null && perkId.equalsIgnoreCase(p.perkId())) return true;
        }
        return false;
    }

    /**
     * A null player gets false; only survival and adventure may use the perk.
     */
    private boolean canUse(Player p) {
        if (p == null) return false;
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    private void actionbar(Player p, String msg) {
        // Send failures are swallowed, so feedback cannot break a tick or an event handler.
        try { ActionBarCompat.send(p, Component.text(msg)); } catch (Throwable ignored) {}
    }

    /**
     * Config root for this perk: settings live under ".settings." and the world blacklist sits
     * directly under this base.
     */
    private String perkBase() { return "perks.registry.theosis:pegasus_mount"; }

    @Override
    public void close() {
        // The timer is cancelled first so no tick runs on half-cleared state. The horses are
        // copied into a list because the maps are cleared right after, while each gravity restore
        // runs later on that horse's scheduler.
        if (task != null) {
            task.cancel();
            task = null;
        }
        for (AbstractHorse horse : new ArrayList<>(activeMountRefs.values())) {
            TheosisScheduler.entity(perksModule.plugin(), horse, () -> {
                try { horse.setGravity(true); } catch (Throwable ignored) {}
            });
        }
        activeMounts.clear();
        activeMountRefs.clear();
        flightStartMs.clear();
        relaunchCooldownUntilMs.clear();
        lastDrainTickMs.clear();
        lastSneakPress.clear();
        allowDismount.clear();
        lastJumpPressMs.clear();
        horsePerkCache.clear();
        nextPerkRecheckAtMs.clear();
        HandlerList.unregisterAll(this);
    }

    // ===== Helpers de idioma (LangService) =====
    private String localeOf(Player p) {
        try {
            // Falls back to "es_mx" when the locale is null, blank or throws, and lowercases it
            // otherwise.
            String loc = p.getLocale();
            if (loc == null || loc.isBlank()) return "es_mx";
            return loc.toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return "es_mx";
        }
    }
    private String tr(Player p, String key, String def) {
        try {
            String loc = localeOf(p);
            String out = lang.tr(loc, key);
            // A null or blank result, or one equal to the key itself, counts as a missing
            // translation and yields def.
            return (out == null || out.isBlank() || out.equals(key)) ? def : out;
        } catch (Throwable ignored) {
            return def;
        }
    }
    private String fmt(Player p, String key, String def, Object... args) {
        String raw = tr(p, key, def);
        // Formats with Locale.ROOT so decimals use a dot; if the translated text does not fit the
        // arguments, it is returned unformatted.
        try { return String.format(Locale.ROOT, raw, args); }
        catch (Throwable ignored) { return raw; }
    }
    private void actionbarLang(Player p, String key, String def) {
        actionbar(p, tr(p, key, def));
    }
    private void actionbarLangFmt(Player p, String key, String def, Object... args) {
        actionbar(p, fmt(p, key, def, args));
    }

    /**
     * Defaults match the fallbacks in load. Values in ticks are turned into milliseconds where
     * used, at 50 ms per tick.
     */
    private static final class Settings {
        boolean enabled = true;
        long tickInterval = 1;

        double downSpeed = 0.25;
        double airAccel = 0.90;
        double maxHorSpeed = 5.40;

        double minHorseHealthLeft = 4.0;

        long drainEveryTicks = 20;
        long startupGraceTicks = 40;
        double drainHealthBase = 1.0;
        double drainHealthSprinting = 2.0;
        int fatigueStepSeconds = 4;
        double fatigueExtraPerStep = 0.5;

        long relaunchCooldownTicks = 100;
        long doubleJumpWindowMs = 450L;
        double jumpBoost = 1.20;
        double repeatJumpBoost = 1.20;

        long horsePerkCacheTtlMs = 1200L;
        long perkRecheckTicks = 20L;

        Set<String> worldsBlacklist = Collections.emptySet();

        boolean isWorldDisabled(String worldName) {
            // Both sides are lowercased, because load stores entries in lower case and the world
            // name is lowercased here; an empty set or a null name means not disabled.
            if (worldsBlacklist == null || worldsBlacklist.isEmpty()) return false;
            if (worldName == null) return false;
            return worldsBlacklist.contains(worldName.toLowerCase(Locale.ROOT));
        }

        static Settings load(ConfigService config, String perkBase) {
            Settings s = new Settings();
            String base = perkBase + ".settings.";

            // Most values get a lower bound, for example drain_every_ticks 5 becomes 10 and a
            // relaunch cooldown under 20 ticks becomes 20. The speed and jump boost values are
            // taken as read, and repeat_jump_boost falls back to the jump_boost just loaded.
            s.enabled = config.perks().getBoolean(base + "enabled", true);
            s.tickInterval = Math.max(1L, config.perks().getLong(base + "tick_interval", 1L));

            s.downSpeed = config.perks().getDouble(base + "flight.down_speed", 0.25);
            s.airAccel = config.perks().getDouble(base + "flight.air_accel", 0.90);
            s.maxHorSpeed = config.perks().getDouble(base + "flight.max_horizontal_speed", 5.40);

            s.minHorseHealthLeft = Math.max(1.0, config.perks().getDouble(base + "flight.min_horse_health_left", 4.0));

            s.drainEveryTicks = Math.max(10L, config.perks().getLong(base + "flight.drain_every_ticks", 20));
            s.startupGraceTicks = Math.max(0L, config.perks().getLong(base + "flight.startup_grace_ticks", 40));
            s.drainHealthBase = Math.max(0.0, config.perks().getDouble(base + "flight.drain_health_base", 1.0));
            s.drainHealthSprinting = Math.max(0.0, config.perks().getDouble(base + "flight.drain_health_sprinting", 2.0));
            s.fatigueStepSeconds = Math.max(1, config.perks().getInt(base + "flight.fatigue_step_seconds", 4));
            s.fatigueExtraPerStep = Math.max(0.0, config.perks().getDouble(base + "flight.fatigue_extra_per_step", 0.5));

            s.relaunchCooldownTicks = Math.max(20L, config.perks().getLong(base + "flight.relaunch_cooldown_ticks", 100));
            s.doubleJumpWindowMs = Math.max(150L, config.perks().getLong(base + "flight.double_jump_window_ms", 450L));
            s.jumpBoost = config.perks().getDouble(base + "flight.jump_boost", 1.20);
            s.repeatJumpBoost = config.perks().getDouble(base + "flight.repeat_jump_boost", s.jumpBoost);

            s.horsePerkCacheTtlMs = Math.max(250L, config.perks().getLong(base + "perf.horse_perk_cache_ttl_ms", 1200L));
            s.perkRecheckTicks = Math.max(5L, config.perks().getLong(base + "perf.perk_recheck_ticks", 20L));

            // The blacklist is read beside ".settings", not inside it. Entries are trimmed and
            // lowercased, and null or blank entries are dropped.
            List<String> worlds = config.perks().getStringList(perkBase + ".worlds_blacklist");
            if (worlds != null && !worlds.isEmpty()) {
                Set<String> set = new HashSet<>();
                for (String w : worlds) {
                    if (w == null) continue;
                    String x = w.trim();
                    if (!x.isEmpty()) set.add(x.toLowerCase(Locale.ROOT));
                }
                s.worldsBlacklist = Collections.unmodifiableSet(set);
            } else {
                s.worldsBlacklist = Collections.emptySet();
            }

            return s;
        }
    }
}
