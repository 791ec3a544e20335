/*
 * Drops a ring of arrows onto a target in timed waves, tracks each arrow until it lands, is
 * removed or its volley expires, and plays impact effects. cast reserves capacity under a lock on
 * the volleys map, schedules one expiry task for the volley and one spawn task per arrow. spawn
 * registers each live arrow in shots, keyed by entity UUID, so hit and protects can map an arrow
 * back to its Shot. Each Shot is released at most once through its released flag, which returns
 * one reserved slot and counts down the volley. The last release drops the volley and cancels its
 * expiry, and close cancels every active volley.
 */
package draratec.theosis.modules.perks.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import draratec.theosis.config.ConfigService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.util.Vector;

/**
 * Owns Focused Shot's arrow entities and schedules their spawn, impact and
 * expiry.
 */
final class FocusedShotBarrage implements AutoCloseable {
    /**
     * Prefix for every setting read here; the key is appended directly, e.g. "arrow_count.2".
     */
    private static final String SETTINGS = "perks.registry.theosis:focused_shot.settings.";

    private final PerksModule module;
    private final ConfigService config;
    /**
     * Keyed by Volley.id and also used as the lock for the capacity check in cast.
     */
    private final Map<UUID, Volley> volleys = new ConcurrentHashMap<>();
    /**
     * Keyed by arrow entity UUID; it holds only spawned arrows whose Shot has not been released.
     */
    private final Map<UUID, Shot> shots = new ConcurrentHashMap<>();
    /**
     * Arrows reserved by live volleys: cast adds the full count and each release takes away one.
     */
    private final AtomicInteger reserved = new AtomicInteger();
    private volatile boolean closed;

    FocusedShotBarrage(PerksModule module, ConfigService config) {
        this.module = module;
        this.config = config;
    }

    /**
     * Out-of-range values are pinned to the nearest bound rather than rejected, e.g.
     * max_concurrent_barrages 20 becomes 8.
     */
    private int integer(String key, int fallback, int min, int max) {
        return Math.clamp(config.perks().getInt(SETTINGS + key, fallback), min, max);
    }

    /**
     * Returns false and schedules nothing when closed, when the target's region is not owned here,
     * or when a cap would be exceeded. At level 2 the defaults give 12 arrows at 2.0 damage.
     */
    boolean cast(Player player, LivingEntity target, int requestedLevel) {
        if (closed || !TheosisRegionOwnership.isOwned(target)) return false;
        int level = Math.clamp(requestedLevel, 1, 3);
        int count = integer("arrow_count." + level, 4 + level * 4, 1, 24);
        int interval = integer("wave_interval_ticks", 4, 1, 10);
        int lifetime = integer("arrow_lifetime_ticks", 60, 20, 100);
        double damage = config.perks().getDouble(SETTINGS + "arrow_damage." + level, 1.0 + 0.5 * level);
        // Math.clamp passes NaN through, so a non-finite value is first replaced with the level
        // default.
        if (!Double.isFinite(damage)) damage = 1.0 + 0.5 * level;
        damage = Math.clamp(damage, 0.1, 5.0);
        Volley volley = new Volley(player.getUniqueId(), target.getLocation().clone(), level, count, damage,
                integer("arrow_fire_ticks", 100, 0, 200),
                config.perks().getBoolean(SETTINGS + "particles", true),
                config.perks().getBoolean(SETTINGS + "play_sound", true),
                config.perks().getBoolean(SETTINGS + "affect_players", false));

        // The caps are checked and the reservation is made under one lock, so two concurrent casts
        // cannot both slip past the 8-volley or 128-arrow limit.
        synchronized (volleys) {
            if (closed || volleys.size() >= integer("max_concurrent_barrages", 8, 1, 8)
                    || reserved.get() + count > integer("max_active_arrows", 128, 24, 128)) {
                return false;
            }
            reserved.addAndGet(count);
            volleys.put(volley.id, volley);
        }

        // Expiry fires after the last wave plus the arrow lifetime. At level 3 with a 4-tick
        // interval and a 60-tick lifetime, there are 4 waves and expiry comes at 3*4+60 = 72
        // ticks.
        int waves = level + 1;
        volley.expiry = TheosisScheduler.globalLater(module.plugin(), () -> cancel(volley),
                (long) (waves - 1) * interval + lifetime);
        for (int i = 0; i < count; i++) {
            Shot shot = volley.arrows.get(i);
            // Arrows are split evenly into waves. With 12 arrows and 3 waves, arrows 0–3 go in
            // wave 0, 4–7 in wave 1 and 8–11 in wave 2. Each later wave is turned 0.35 rad around
            // a 2-block circle set 7+2*level blocks above the target.
            int wave = i * waves / count;
            double angle = Math.PI * 2.0 * i / count + wave * 0.35;
            Location launch = volley.center.clone().add(Math.cos(angle) * 2.0, 7 + level * 2,
                    Math.sin(angle) * 2.0);
            Runnable spawn = () -> spawn(player, volley, shot, launch);
            // Wave 0 spawns on the next region run; wave n waits n*interval ticks.
            if (wave == 0) TheosisScheduler.region(module.plugin(), launch, spawn);
            else TheosisScheduler.regionLater(module.plugin(), launch, spawn, (long) wave * interval);
        }
        return true;
    }

    /**
     * True only when the point's Y lies in [minHeight, maxHeight-1), its chunk (block coords
     * shifted by 4) is loaded, and its region is owned by the running thread.
     */
    private boolean loaded(Location location) {
        World world = location.getWorld();
        return world != null && location.getY() >= world.getMinHeight()
                && location.getY() < world.getMaxHeight() - 1
                && world.isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)
                && TheosisRegionOwnership.isOwned(location);
    }

    /**
     * Any failed check releases the shot, so its reserved slot and the volley's remaining count
     * are still returned.
     */
    private void spawn(Player player, Volley volley, Shot shot, Location launch) {
        if (closed || volley.cancelled || shot.released.get() || !loaded(launch) || !launch.getBlock().isPassable()) {
            release(shot);
            return;
        }
        Vector direction = volley.center.clone().add(0, 0.5, 0).toVector()
                .subtract(launch.toVector()).normalize();
        Arrow arrow = launch.getWorld().spawnArrow(launch, direction, 1.8f, 0.6f);
        // The arrow is stored before the validity check so that remove and cancel can reach it.
        shot.arrow = arrow;
        if (!arrow.isValid()) {
            release(shot);
            return;
        }
        arrow.setShooter(player);
        arrow.setDamage(volley.damage);
        arrow.setFireTicks(volley.fireTicks);
        arrow.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
        arrow.setPersistent(false);
        shots.put(arrow.getUniqueId(), shot);

        // A cancel or close running at the same moment may already have released this shot. remove
        // then despawns the arrow and drops the map entry that was just added.
        if (closed || volley.cancelled || shot.released.get()) {
            remove(shot);
            return;
        }
        // Only the first arrow of a volley plays the launch sound; its pitch is 1.0, 0.9 or 0.8
        // for levels 1 to 3.
        if (volley.launched.compareAndSet(false, true) && volley.sound) {
            launch.getWorld().playSound(launch, Sound.ENTITY_BLAZE_SHOOT, 0.45f,
                    1.1f - volley.level * 0.1f);
        }
        if (volley.particles) {
            launch.getWorld().spawnParticle(Particle.FLAME, launch, 3 + volley.level,
                    0.12, 0.10, 0.12, 0.01);
            launch.getWorld().spawnParticle(Particle.END_ROD, launch, 2, 0.08, 0.08, 0.08, 0.01);
        }
    }

    /**
     * Countdown cue that only the caster sees and hears. The pitch rises as seconds falls (3 gives
     * 1.1, 1 gives 1.5), and a ring of 6+2*level particles with radius 1 appears two blocks above
     * the target.
     */
    void charge(Player player, LivingEntity target, int requestedLevel, int seconds) {
        if (closed || seconds <= 0) return;
        int level = Math.clamp(requestedLevel, 1, 3);
        if (config.perks().getBoolean(SETTINGS + "play_sound", true)) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 0.45f,
                    1.1f + (3 - seconds) * 0.2f);
        }
        if (!config.perks().getBoolean(SETTINGS + "particles", true)) return;
        Location center = target.getLocation().clone().add(0, 2, 0);
        int points = 6 + level * 2;
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0 * i / points;
            player.spawnParticle(Particle.END_ROD,
                    center.clone().add(Math.cos(angle), 0, Math.sin(angle)),
                    1, 0, 0, 0, 0);
        }
    }

    /**
     * Ignores projectiles that are not ours and acts only once per shot. The impact animation
     * starts only once per volley, however many arrows land. Cancelled hits get no effects, but
     * the arrow is still cleaned up.
     */
    void hit(ProjectileHitEvent event) {
        Shot shot = shots.get(event.getEntity().getUniqueId());
        if (shot == null || !shot.hit.compareAndSet(false, true)) return;
        Volley volley = shot.volley;
        Location impact = event.getEntity().getLocation().clone();
        if (!event.isCancelled() && !closed && !volley.cancelled) {
            if (volley.particles && loaded(impact)) {
                impact.getWorld().spawnParticle(Particle.FLAME, impact, 3 + volley.level,
                        0.12, 0.12, 0.12, 0.02);
            }
            if (volley.impacted.compareAndSet(false, true)) {
                TheosisScheduler.region(module.plugin(), impact, () -> impact(volley, impact, 0));
            }
        }
        // Removal is put off one tick on the arrow's own scheduler; release is passed as the other
        // callback.
        TheosisScheduler.entityLater(module.plugin(), shot.arrow, () -> remove(shot),
                () -> release(shot), 1L);
    }

    /**
     * Draws an expanding ring every 3 ticks until frame equals level, so a level-L volley shows
     * L+1 rings. At level 2 there are 18 points per ring, with radii 0.6, 1.15 and 1.7.
     */
    private void impact(Volley volley, Location center, int frame) {
        if (closed || volley.cancelled || !loaded(center)) return;
        World world = center.getWorld();
        if (frame == 0 && volley.sound) {
            world.playSound(center, Sound.BLOCK_ANVIL_LAND, 0.8f, 1.15f - volley.level * 0.1f);
            if (volley.level >= 2) {
                world.playSound(center, Sound.ITEM_TRIDENT_THUNDER, 0.65f,
                        volley.level == 3 ? 1.0f : 1.35f);
            }
        }
        if (!volley.particles) return;
        if (frame == 0 && volley.level == 3) {
            // FLASH needs a Color argument when its data type is Color, and spawnParticle throws
            // when the data does not match that type.
            if (Particle.FLASH.getDataType() == Color.class) {
                world.spawnParticle(Particle.FLASH, center, 1, 0, 0, 0, 0, Color.WHITE);
            } else {
                world.spawnParticle(Particle.FLASH, center, 1, 0, 0, 0, 0);
            }
            world.spawnParticle(Particle.EXPLOSION, center, 1, 0, 0, 0, 0);
        }
        int points = 10 + volley.level * 4;
        double radius = 0.6 + frame * 0.55;
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0 * i / points;
            Location point = center.clone().add(Math.cos(angle) * radius, 0.12 + frame * 0.08,
                    Math.sin(angle) * radius);
            // Points are skipped one at a time, so a ring that crosses into an unloaded or foreign
            // region still draws its other points.
            if (!loaded(point)) continue;
            world.spawnParticle(Particle.FLAME, point, 1, 0, 0, 0, 0.01);
            if (volley.level >= 2 && i % 2 == 0) {
                world.spawnParticle(volley.level == 3 ? Particle.ELECTRIC_SPARK : Particle.END_ROD,
                        point.clone().add(0, 0.3, 0), 1, 0, 0.1, 0, 0.01);
            }
        }
        if (frame < volley.level) {
            TheosisScheduler.regionLater(module.plugin(), center, () -> impact(volley, center, frame + 1), 3L);
        }
    }

    /**
     * True for this barrage's arrows striking a player while affect_players is off, or striking
     * any tamed animal.
     */
    boolean protects(Projectile projectile, Entity victim) {
        Shot shot = shots.get(projectile.getUniqueId());
        return shot != null && ((victim instanceof Player && !shot.volley.affectPlayers)
                || victim instanceof Tameable pet && pet.isTamed());
    }

    /**
     * The two-argument remove drops the map entry only if it still maps to this shot.
     */
    private void remove(Shot shot) {
        if (shot.arrow != null) {
            if (shot.arrow.isValid()) shot.arrow.remove();
            shots.remove(shot.arrow.getUniqueId(), shot);
        }
        release(shot);
    }

    /**
     * The compare-and-set makes repeated calls from spawn, hit, cancel and close harmless, since
     * only the first one counts down.
     */
    private void release(Shot shot) {
        if (!shot.released.compareAndSet(false, true)) return;
        if (shot.arrow != null) shots.remove(shot.arrow.getUniqueId(), shot);
        reserved.decrementAndGet();
        if (shot.volley.remaining.decrementAndGet() == 0) {
            volleys.remove(shot.volley.id, shot.volley);
            TheosisScheduler.cancel(shot.volley.expiry);
        }
    }

    /**
     * Setting cancelled first makes pending spawn tasks release instead of spawning. A shot that
     * was never spawned is released at once, an arrow in a region owned here is removed directly,
     * and any other arrow is handed to its own scheduler.
     */
    private void cancel(Volley volley) {
        volley.cancelled = true;
        for (Shot shot : volley.arrows) {
            Arrow arrow = shot.arrow;
            if (arrow == null) {
                release(shot);
            } else if (TheosisRegionOwnership.isOwned(arrow)) {
                remove(shot);
            } else {
                TheosisScheduler.entity(module.plugin(), arrow, () -> remove(shot),
                        () -> release(shot));
            }
        }
    }

    /**
     * ConcurrentHashMap iteration tolerates cancel removing volleys during the loop.
     */
    void clearPlayer(UUID owner) {
        volleys.values().forEach(volley -> {
            if (volley.owner.equals(owner)) cancel(volley);
        });
    }

    @Override
    public void close() {
        // Set first so new casts and tasks that are still queued stop early.
        closed = true;
        for (Volley volley : volleys.values()) {
            cancel(volley);
            // Direct release drops reservations even for arrows whose removal went to another
            // scheduler.
            for (Shot shot : volley.arrows) release(shot);
        }
        shots.clear();
    }

    /**
     * One planned arrow of a volley; released and hit each flip from false to true at most once.
     */
    private static final class Shot {
        final Volley volley;
        final AtomicBoolean released = new AtomicBoolean();
        final AtomicBoolean hit = new AtomicBoolean();
        /**
         * Null until spawn runs; volatile because hit and cancel may read it from other threads.
         */
        volatile Arrow arrow;
        Shot(Volley volley) { this.volley = volley; }
    }

    /**
     * Snapshot of the settings taken at cast time, so config edits do not change a volley already
     * in flight.
     */
    private static final class Volley {
        final UUID id = UUID.randomUUID();
        final UUID owner;
        final Location center;
        final int level;
        final int fireTicks;
        final double damage;
        final boolean particles;
        final boolean sound;
        final boolean affectPlayers;
        final AtomicBoolean impacted = new AtomicBoolean();
        final AtomicBoolean launched = new AtomicBoolean();
        /**
         * Starts at count; when it reaches zero, release ends the volley.
         */
        final AtomicInteger remaining;
        final List<Shot> arrows = new ArrayList<>();
        volatile ScheduledTask expiry;
        volatile boolean cancelled;

        Volley(UUID owner, Location center, int level, int count, double damage, int fireTicks,
               boolean particles, boolean sound, boolean affectPlayers) {
            this.owner = owner;
            this.center = center;
            this.level = level;
            this.damage = damage;
            this.fireTicks = fireTicks;
            this.particles = particles;
            this.sound = sound;
            this.affectPlayers = affectPlayers;
            remaining = new AtomicInteger(count);
            for (int i = 0; i < count; i++) arrows.add(new Shot(this));
        }
    }
}
