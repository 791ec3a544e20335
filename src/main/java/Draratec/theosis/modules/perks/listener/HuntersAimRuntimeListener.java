/*
 * Homes arrows shot from bows that carry the hunters_aim perk toward nearby targets. onShoot
 * records each qualifying arrow in a concurrent map keyed by arrow UUID, together with the range,
 * cone and steering values for its perk level. start begins a repeating global task whose tick
 * hands each tracked arrow to a task scheduled for that arrow. That task, tickArrow, picks a
 * target with findBestTarget and bends the arrow's velocity with steerArrowToward. Entries leave
 * the map when the arrow hits, when the shooter quits, when a check in tickArrow ends tracking, or
 * all at once in close, which also unregisters the listener.
 */
package draratec.theosis.modules.perks.listener;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public final class HuntersAimRuntimeListener implements Listener, AutoCloseable {
    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Handle of the repeating tick; null until start runs and again after close.
     */
    private ScheduledTask tickTask;
    /**
     * Keyed by arrow UUID and concurrent, because the global tick iterates the map while event
     * handlers and the per-arrow tasks add and remove entries.
     */
    private final Map<UUID, TrackedArrow> tracked = new ConcurrentHashMap<>();

    public HuntersAimRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    public void start() {
        // Cancelling the previous task first lets start be called again without leaving two timers
        // running.
        if (tickTask != null) {
            tickTask.cancel();
        }

        // Period in server ticks, read once per start; values below 1 are raised to 1.
        long period = Math.max(1L, config.perks().getLong("perks.registry.theosis:hunters_aim.settings.tick_period", 1L));
        tickTask = TheosisScheduler.globalTimer(perksModule.plugin(), this::tick, period, period);
    }

    @Override
    public void close() {
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        tracked.clear();
        HandlerList.unregisterAll(this);
    }

    /**
     * HIGHEST with ignoreCancelled means a shot cancelled by earlier handlers is never tracked;
     * only arrows a player fires from a bow item with the perk qualify.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onShoot(EntityShootBowEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (!(e.getProjectile() instanceof AbstractArrow arrow)) return;
        if (!canUse(p)) return;
        if (isWorldDisabled(p)) return;

        ItemStack bow = e.getBow();
        if (!isBow(bow)) return;

        int level = getHuntersAimLevel(bow);
        if (level <= 0) return;

        boolean requireFullDraw = config.perks().getBoolean("perks.registry.theosis:hunters_aim.settings.require_full_draw", true);
        // Force is the draw strength, so with the default setting only shots drawn to at least
        // 0.98 are steered and partial draws fly normally.
        if (requireFullDraw && e.getForce() < 0.98f) return;

        // Each setting is read per level, for example max_assist_range_by_level.2. When a key is
        // missing, level 1 falls back to 24 blocks, 24 degrees and 0.80, and every higher level
        // falls back to 36, 36 and 1.25.
        double maxRange = getDoubleLevel("max_assist_range_by_level", level, level == 1 ? 24.0 : 36.0);
        double coneDeg = getDoubleLevel("assist_cone_deg_by_level", level, level == 1 ? 24.0 : 36.0);
        double steering = getDoubleLevel("steering_strength_by_level", level, level == 1 ? 0.80 : 1.25);
        boolean mobsOnly = config.perks().getBoolean("perks.registry.theosis:hunters_aim.settings.mobs_only", true);

        // Keeps steering within 0.05 to 2.50 whatever the config says; steerArrowToward compresses
        // it further.
        steering = clamp(steering, 0.05, 2.50);

        // The vehicle id is stored so the arrow never targets the mount the shooter is riding. All
        // settings are captured here, so later config edits affect only later shots.
        TrackedArrow ta = new TrackedArrow(
                arrow,
                p.getUniqueId(),
                p.getVehicle() == null ? null : p.getVehicle().getUniqueId(),
                level,
                maxRange,
                coneDeg,
                steering,
                mobsOnly,
                System.currentTimeMillis()
        );

        tracked.put(arrow.getUniqueId(), ta);

        if (config.perks().getBoolean("perks.registry.theosis:hunters_aim.settings.play_shot_sound", false)) {
            p.playSound(
                    p.getLocation(),
                    Sound.BLOCK_AMETHYST_CLUSTER_HIT,
                    0.35f,
                    1.45f
            );
        }
    }

    /**
     * MONITOR without ignoreCancelled drops the entry on any hit, even one that another plugin
     * cancels.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onProjectileHit(ProjectileHitEvent e) {
        if (e.getEntity() instanceof AbstractArrow arrow) {
            tracked.remove(arrow.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        UUID playerId = e.getPlayer().getUniqueId();
        // The shooter's arrows keep flying after the quit but stop homing.
        tracked.entrySet().removeIf(en -> en.getValue().shooterId.equals(playerId));
    }

    private void tick() {
        if (tracked.isEmpty()) return;

        // now is taken once per tick and shared by every arrow task, so the 8 second limit is
        // measured from the start of the tick.
        long now = System.currentTimeMillis();

        for (Map.Entry<UUID, TrackedArrow> en : tracked.entrySet()) {
            UUID arrowId = en.getKey();
            TrackedArrow ta = en.getValue();

            // Each arrow is processed by a task scheduled for the arrow entity rather than on the
            // global timer. The fallback callback removes the entry only while it still maps to
            // this same TrackedArrow.
            TheosisScheduler.entity(
                    perksModule.plugin(),
                    ta.arrow,
                    () -> tickArrow(arrowId, ta, now),
                    () -> tracked.remove(arrowId, ta)
            );
        }
    }

    private void tickArrow(UUID arrowId, TrackedArrow ta, long now) {
        AbstractArrow arrow = ta.arrow;

        // Invalidity, landing, low speed and age each end tracking; the two-argument remove
        // deletes the entry only if it is still this exact record.
        if (!arrow.isValid() || arrow.isDead()) {
            tracked.remove(arrowId, ta);
            return;
        }

        if (arrow.isInBlock() || arrow.isOnGround()) {
            tracked.remove(arrowId, ta);
            return;
        }

        Vector v = arrow.getVelocity();
        double speed = v.length();
        // An arrow slower than 0.08 blocks per tick is treated as spent and released.
        if (speed < 0.08) {
            tracked.remove(arrowId, ta);
            return;
        }

        // Лимит жизни самонаводки
        if (now - ta.createdAtMs > 8_000L || arrow.getTicksLived() > 160) {
            tracked.remove(arrowId, ta);
            return;
        }

        // The first two ticks of flight are left unsteered, so the arrow starts out along its
        // launch direction.
        if (arrow.getTicksLived() < 2) {
            return;
        }

        // A hit or quit handler may have removed the entry after tick scheduled this task; in that
        // case the arrow is left alone.
        if (!tracked.containsKey(arrowId)) return;

        LivingEntity target = findBestTarget(arrow, ta);
        if (target == null) return;

        double distSq = target.getEyeLocation().toVector().distanceSquared(arrow.getLocation().toVector());
        // Within about 1.41 blocks of the target's eyes (squared distance 2), steering stops and
        // the arrow finishes its approach under normal physics.
        if (distSq < 2.0) return;

        steerArrowToward(arrow, target, ta, speed);

        // Optional trail of one CRIT particle on each tick the arrow is steered.
        if (config.perks().getBoolean("perks.registry.theosis:hunters_aim.settings.show_tracking_particles", false)) {
            arrow.getWorld().spawnParticle(
                    Particle.CRIT,
                    arrow.getLocation(),
                    1,
                    0.0, 0.0, 0.0,
                    0.0
            );
        }
    }

    /**
     * Returns the best-scoring living entity that lies within maxRange and inside the forward cone
     * and can see the arrow, or null if none does.
     */
    private LivingEntity findBestTarget(AbstractArrow arrow, TrackedArrow ta) {
        World world = arrow.getWorld();
        Vector arrowPos = arrow.getLocation().toVector();
        Vector vel = arrow.getVelocity();
        double speed = vel.length();

        if (speed <= 0.0001) return null;

        Vector forward = vel.clone().normalize();

        double maxRange = ta.maxRange;
        double coneDeg = ta.coneDeg;
        // A candidate passes the cone test when the cosine between the flight direction and the
        // direction to the target is at least cos(coneDeg); 24 degrees gives about 0.914.
        double cosThreshold = Math.cos(Math.toRadians(coneDeg));

        double bestScore = Double.NEGATIVE_INFINITY;
        LivingEntity best = null;

        // The box search uses maxRange as its half-extent, so its corners reach beyond maxRange,
        // and the exact distance check below trims them. The filter admits only entities that pass
        // isValidTarget, which rejects non-living ones, so the cast below holds.
        Collection<Entity> nearby = world.getNearbyEntities(
                arrow.getLocation(),
                maxRange,
                maxRange,
                maxRange,
                entity -> TheosisRegionOwnership.isOwned(entity) && isValidTarget(entity, ta)
        );

        for (Entity e : nearby) {
            LivingEntity le = (LivingEntity) e;

            // Aims at 70% of the entity's height, capped at 1.2 blocks above its feet: a height of
            // 1.95 gives 1.2, and a height of 0.5 gives 0.35.
            Vector targetPoint = le.getLocation().toVector()
                    .add(new Vector(0.0, Math.min(1.2, le.getHeight() * 0.70), 0.0));

            Vector toTarget = targetPoint.clone().subtract(arrowPos);
            double dist = toTarget.length();

            if (dist < 0.001 || dist > maxRange) continue;

            Vector dirToTarget = toTarget.clone().normalize();
            double dot = forward.dot(dirToTarget);

            if (dot < cosThreshold) continue;

            // Line of sight is tested from the candidate to the arrow, which skips targets behind
            // blocks.
            if (!le.hasLineOfSight(arrow)) continue;

            // Чем ближе по направлению — лучше. Чем ближе расстояние — тоже лучше.
            double score = dot * 3.0 - (dist / Math.max(1.0, maxRange));

            // Direction dominates the score. With a range of 24, a candidate at dot 0.90 and 2
            // blocks scores 2.617 and beats one at dot 0.95 and 12 blocks, which scores 2.35. On a
            // tie the first candidate found is kept.
            if (score > bestScore) {
                bestScore = score;
                best = le;
            }
        }

        return best;
    }

    /**
     * Turns the velocity toward the same aim point that findBestTarget uses, without slowing the
     * arrow.
     */
    private void steerArrowToward(AbstractArrow arrow, LivingEntity target, TrackedArrow ta, double originalSpeed) {
        Vector arrowPos = arrow.getLocation().toVector();
        Vector currentVel = arrow.getVelocity();

        if (currentVel.lengthSquared() < 1.0e-6) return;

        Vector targetPoint = target.getLocation().toVector()
                .add(new Vector(0.0, Math.min(1.2, target.getHeight() * 0.70), 0.0));

        Vector desiredDir = targetPoint.subtract(arrowPos).normalize();
        Vector currentDir = currentVel.clone().normalize();

        double alpha = ta.steeringStrength;

        // Сила выше 1.0 учитывается лишь частично
        alpha = alpha > 1.0 ? 1.0 + (alpha - 1.0) * 0.35 : alpha;
        // Examples: 0.80 stays 0.80, 1.25 becomes 1.0875, and the highest allowed setting, 2.50,
        // becomes 1.525 and is then clamped to 1.35.
        alpha = clamp(alpha, 0.01, 1.35);

        // Linear blend of unit directions: at alpha 0.8 it is 0.2 of the current direction plus
        // 0.8 of the desired one. Above 1, the current direction gets a negative weight, so the
        // new heading swings past the line to the target.
        Vector blended = currentDir.multiply(1.0 - alpha).add(desiredDir.multiply(alpha));
        // The blend is near zero only when the two terms cancel out; velocity is then left
        // unchanged rather than normalizing a zero vector.
        if (blended.lengthSquared() < 1.0e-6) return;

        blended.normalize();

        // tickArrow measured originalSpeed from this same velocity, so the direction changes while
        // the speed is kept, limited to 0.15 to 4.5 blocks per tick.
        double speed = Math.max(originalSpeed, currentVel.length());
        speed = clamp(speed, 0.15, 4.5);

        Vector newVel = blended.multiply(speed);
        arrow.setVelocity(newVel);
    }

    /**
     * Runs inside the nearby-entity filter and never admits the shooter or the shooter's vehicle.
     * With mobsOnly, only Monster instances qualify; otherwise any living entity does, except
     * players in spectator mode.
     */
    private boolean isValidTarget(Entity entity, TrackedArrow ta) {
        if (!(entity instanceof LivingEntity le)) return false;
        if (!entity.isValid() || entity.isDead()) return false;

        if (entity.getUniqueId().equals(ta.shooterId)) return false;
        if (ta.shooterVehicleId != null && entity.getUniqueId().equals(ta.shooterVehicleId)) return false;
        if (le.isInvulnerable()) return false;

        if (ta.mobsOnly) {
            return le instanceof Monster;
        }

        if (le instanceof Player p) {
            return p.getGameMode() != GameMode.SPECTATOR;
        }

        return true;
    }

    /**
     * Highest level among the bow's hunters_aim perk instances, matched case-insensitively; 0 when
     * the perk is absent.
     */
    private int getHuntersAimLevel(ItemStack bow) {
        if (!isBow(bow)) return 0;

        int level = 0;
        List<PerkInstance> perks = itemService.getPerks(bow);
        for (PerkInstance perk : perks) {
            if (perk.perkId().equalsIgnoreCase("theosis:hunters_aim")) {
                level = Math.max(level, perk.level());
            }
        }
        return level;
    }

    private boolean isBow(ItemStack item) {
        return item != null && item.getType() == Material.BOW;
    }

    private double getDoubleLevel(String key, int level, double def) {
        return config.perks().getDouble("perks.registry.theosis:hunters_aim.settings." + key + "." + level, def);
    }

    private boolean canUse(Player p) {
        return p != null && p.isOnline() && p.getGameMode() != GameMode.SPECTATOR;
    }

    /**
     * True when the world is disabled globally through ConfigService, is listed in
     * perks.disabled_worlds, or appears in this perk's own worlds_blacklist.
     */
    private boolean isWorldDisabled(Player p) {
        String world = p.getWorld().getName();

        if (config.isPerkWorldDisabled(world)) return true;
        if (config.perks().getStringList("perks.disabled_worlds").contains(world)) return true;

        List<String> local = config.perks().getStringList("perks.registry.theosis:hunters_aim.worlds_blacklist");
        return local != null && local.contains(world);
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Per-shot record of the arrow, the shooter and the settings resolved at the moment of the
     * shot.
     */
    private static final class TrackedArrow {
        final AbstractArrow arrow;
        final UUID shooterId;
        final UUID shooterVehicleId;
        final int level;

        final double maxRange;
        final double coneDeg;
        final double steeringStrength;

        final boolean mobsOnly;
        final long createdAtMs;

        TrackedArrow(
                AbstractArrow arrow,
                UUID shooterId,
                UUID shooterVehicleId,
                int level,
                double maxRange,
                double coneDeg,
                double steeringStrength,
                boolean mobsOnly,
                long createdAtMs
        ) {
            this.arrow = arrow;
            this.shooterId = shooterId;
            this.shooterVehicleId = shooterVehicleId;
            this.level = level;
            this.maxRange = maxRange;
            this.coneDeg = coneDeg;
            this.steeringStrength = steeringStrength;
            this.mobsOnly = mobsOnly;
            this.createdAtMs = createdAtMs;
        }
    }
}
