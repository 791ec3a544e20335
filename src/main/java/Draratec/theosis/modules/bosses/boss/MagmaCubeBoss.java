/*
 * Magma-cube boss built around landings and splitting. onSpawn sizes the cube from config and
 * rarity. tick tags the cube while it is airborne and, on the first grounded tick afterwards,
 * fires a slam that knocks back and damages nearby players and leaves burning hot zones.
 * Projectile hits grant absorption and speed. On death it launches smaller cubes toward a nearby
 * player; each is polled every 2 ticks until it lands or times out, then detonated and removed.
 */
package draratec.theosis.modules.bosses.boss;

import draratec.theosis.core.Rarity;
import draratec.theosis.modules.bosses.BossUtil;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.MagmaCube;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class MagmaCubeBoss implements BossBehavior {

    /**
     * Kept as a scoreboard tag on the entity, so each boss carries its own airborne state instead
     * of this instance holding it.
     */
    private static final String AIRBORNE_TAG = "theosis_magma_airborne";

    @Override
    public String id() {
        return "MAGMA_CUBE";
    }

    @Override
    public void onSpawn(BossContext context, LivingEntity boss, Player owner, Rarity rarity) {
        if (!(boss instanceof MagmaCube cube)) {
            return;
        }

        int base = context.config().bosses().getInt("bosses.kits.magma_cube.size", 8);
        // Half the rarity ordinal is added using integer division, then the result is clamped to
        // 4..10. Base 8 with ordinal 3 gives 9, and ordinal 5 gives 10.
        int tuned = Math.max(4, Math.min(10, base + (rarity.ordinal() / 2)));
        cube.setSize(tuned);
    }

    @Override
    public void tick(BossContext context, LivingEntity boss, Mob mob, LivingEntity target, BossCooldowns cooldowns, long now, Rarity rarity) {
        // Particle height follows the cube's height, never below half a block.
        Location particleLoc = boss.getLocation().clone().add(0, Math.max(0.5, boss.getHeight() * 0.35), 0);
        boss.getWorld().spawnParticle(Particle.FLAME, particleLoc, 10, 0.8, 0.45, 0.8, 0.02);
        boss.getWorld().spawnParticle(Particle.LAVA, particleLoc, 3, 0.7, 0.25, 0.7, 0.01);

        // Every airborne tick re-adds the tag, so its presence means the cube has left the ground
        // since the last grounded tick.
        if (!boss.isOnGround()) {
            boss.addScoreboardTag(AIRBORNE_TAG);
            return;
        }

        // Only slam on the tick the cube lands after having been airborne.
        if (!boss.getScoreboardTags().remove(AIRBORNE_TAG)) {
            return;
        }

        // The tag was already consumed above, so a landing during cooldown is lost and the next
        // slam needs another jump.
        long slamCooldown = context.config().bosses().getLong("bosses.kits.magma_cube.slam_cooldown_ms", 6_500L);
        if (!cooldowns.ready("magma_landing", now, slamCooldown)) {
            return;
        }

        seismicImpact(context, boss, rarity);
    }

    @Override
    public void onIncomingDamage(BossContext context, LivingEntity boss, EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Projectile)) {
            return;
        }

        // Each projectile hit refreshes both buffs at amplifier 1 for the configured duration.
        int duration = context.config().bosses().getInt("bosses.kits.magma_cube.ranged_buff_ticks", 80);
        boss.addPotionEffect(BossUtil.effect(PotionEffectType.ABSORPTION, duration, 1));
        boss.addPotionEffect(BossUtil.effect(PotionEffectType.SPEED, duration, 1));
        boss.getWorld().spawnParticle(Particle.LAVA, boss.getLocation().add(0, 1.0, 0), 14, 0.7, 0.6, 0.7, 0.03);
    }

    @Override
    public void onDeath(BossContext context, LivingEntity boss) {
        if (!(boss instanceof MagmaCube cube)) {
            return;
        }

        // The first player within 32 blocks is the aim point for every bomb; with none, each bomb
        // gets a random direction.
        Player target = context.nearbyPlayers(boss, 32.0).stream().findFirst().orElse(null);
        // Bomb count is clamped to 2..6. Child size is half the boss's size but at least 2, so a
        // size-9 boss gives size-4 bombs.
        int count = Math.max(2, Math.min(6, context.config().bosses().getInt("bosses.kits.magma_cube.split_count", 4)));
        int childSize = Math.max(2, cube.getSize() / 2);

        for (int i = 0; i < count; i++) {
            LivingEntity spawned = context.spawnMinion(boss, EntityType.MAGMA_CUBE, boss.getLocation().clone().add(0.0, 0.4, 0.0), target, "magma_bomb");
            // Spawn results that are not a MagmaCube, including null, are skipped.
            if (!(spawned instanceof MagmaCube bomb)) {
                continue;
            }

            bomb.setSize(childSize);

            Vector velocity = target == null
                    ? context.randomVector(0.8)
                    : target.getLocation().toVector().subtract(bomb.getLocation().toVector()).setY(0.0);

            // The guarded normalize leaves a near-zero vector as is when a bomb spawns right at
            // the target's horizontal position.
            if (velocity.lengthSquared() > 0.0001) {
                velocity.normalize();
            }

            // Horizontal speed ends up from 0.70 up to 1.00 times the unit direction, and upward
            // speed from 1.10 up to 1.40.
            velocity.multiply(0.55 + context.random().nextDouble(0.15, 0.45));
            velocity.setY(0.95 + context.random().nextDouble(0.15, 0.45));
            bomb.setVelocity(velocity);
            // Starting 6 ticks after launch keeps the first check from finding the bomb still on
            // the ground where it spawned.
            context.runLater(bomb, () -> watchBomb(context, bomb, 36), 6L);
        }

        boss.getWorld().spawnParticle(Particle.EXPLOSION, boss.getLocation().add(0, 1.0, 0), 8, 1.3, 0.8, 1.3, 0.05);
    }

    private void seismicImpact(BossContext context, LivingEntity boss, Rarity rarity) {
        double radius = context.config().bosses().getDouble("bosses.kits.magma_cube.slam_radius", 8.0);
        // Damage adds 0.6 per rarity step, so the default 4.0 at ordinal 5 becomes 7.0.
        double damage = context.config().bosses().getDouble("bosses.kits.magma_cube.slam_damage", 4.0) + (rarity.ordinal() * 0.6);

        Location center = boss.getLocation().clone();

        for (Player player : context.nearbyPlayers(boss, radius)) {
            // Players are pushed horizontally away from the slam centre at 1.2 with a fixed 0.65
            // lift. A player at the centre gets only the lift.
            Vector knockback = player.getLocation().toVector().subtract(center.toVector()).setY(0.0);
            if (knockback.lengthSquared() > 0.0001) {
                knockback.normalize().multiply(1.2);
            }
            knockback.setY(0.65);
            player.setVelocity(player.getVelocity().add(knockback));
            player.damage(damage, boss);
            // Each hit player gets a zone at their own position in addition to the one at the
            // centre, so zones can overlap and stack damage.
            startHotZone(context, boss, player.getLocation().clone(), 4);
        }

        startHotZone(context, boss, center, 4);

        boss.getWorld().spawnParticle(Particle.EXPLOSION, center.clone().add(0, 0.4, 0), 6, radius * 0.35, 0.15, radius * 0.35, 0.02);
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, SoundCategory.HOSTILE, 1.0F, 0.55F);
    }

    private void startHotZone(BossContext context, LivingEntity boss, Location center, int pulses) {
        // Four pulses one second apart. The zone stops early if the boss dies or the location has
        // no world.
        if (pulses <= 0 || !boss.isValid() || boss.isDead() || center.getWorld() == null) {
            return;
        }

        center.getWorld().spawnParticle(Particle.FLAME, center.clone().add(0, 0.15, 0), 20, 1.15, 0.08, 1.15, 0.02);

        for (Entity entity : center.getWorld().getNearbyEntities(center, 2.2, 2.2, 2.2)) {
            // Only players who pass the region-ownership check, are not in creative or spectator,
            // and are allowed by the context are burned.
            if (!TheosisRegionOwnership.isOwned(entity) || !(entity instanceof Player player)) {
                continue;
            }

            if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
                continue;
            }

            if (!context.canAffect(player)) {
                continue;
            }

            // getNearbyEntities searches a box, and this check trims it to a sphere of radius 2.2.
            if (player.getLocation().distanceSquared(center) > (2.2 * 2.2)) {
                continue;
            }

            // Fire and damage run through the player's scheduler. Fire ticks are raised to at
            // least 45 and never shortened.
            TheosisScheduler.entity(context.plugin(), player, () -> {
                player.setFireTicks(Math.max(player.getFireTicks(), 45));
                player.damage(1.0, boss);
            });
        }

        // The next pulse is scheduled against the location rather than an entity, since the zone
        // stays where it started.
        context.runLater(center, () -> startHotZone(context, boss, center, pulses - 1), 20L);
    }

    private void watchBomb(BossContext context, MagmaCube bomb, int remainingTicks) {
        // A bomb killed or removed mid-flight stops here without exploding.
        if (!bomb.isValid() || bomb.isDead()) {
            return;
        }

        // The bomb detonates on landing, or after 36 checks 2 ticks apart (about 72 ticks) if it
        // never lands.
        if (remainingTicks <= 0 || bomb.isOnGround()) {
            detonateBomb(context, bomb);
            return;
        }

        context.runLater(bomb, () -> watchBomb(context, bomb, remainingTicks - 1), 2L);
    }

    private void detonateBomb(BossContext context, MagmaCube bomb) {
        Location at = bomb.getLocation().clone();
        at.getWorld().spawnParticle(Particle.EXPLOSION, at.add(0, 0.5, 0), 3, 0.7, 0.4, 0.7, 0.03);
        at.getWorld().playSound(at, Sound.ENTITY_GENERIC_EXPLODE, SoundCategory.HOSTILE, 0.8F, 0.85F);

        double damage = context.config().bosses().getDouble("bosses.kits.magma_cube.split_damage", 5.0);
        // Each player within 3.5 blocks gets a horizontal push of 1.0 away from the bomb, a 0.8
        // lift and the configured split damage, credited to the bomb.
        for (Player player : context.nearbyPlayers(bomb, 3.5)) {
            Vector knockback = player.getLocation().toVector().subtract(bomb.getLocation().toVector()).setY(0.0);
            if (knockback.lengthSquared() > 0.0001) {
                knockback.normalize().multiply(1.0);
            }
            knockback.setY(0.80);
            player.setVelocity(player.getVelocity().add(knockback));
            player.damage(damage, bomb);
        }

        // Removing the bomb after it explodes leaves no cube behind to fight.
        bomb.remove();
    }
}
