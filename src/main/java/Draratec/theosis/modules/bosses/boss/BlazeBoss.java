/*
 * Runs a fire-themed boss kit. On spawn it enlarges the boss and raises its speed. On each tick it
 * emits flame particles and, once a player target is found, runs three abilities. A shield,
 * tracked by boss UUID in one set shared by every boss this instance serves, repels and hurts
 * nearby players and reflects player projectiles as fireballs until a task scheduled with
 * context.runLater removes the entry. A flamethrower casts repeated ray pulses toward the player,
 * and below a quarter health a scoreboard tag gates a supernova that detonates after a charge
 * delay.
 */
package draratec.theosis.modules.bosses.boss;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.core.Rarity;
import draratec.theosis.modules.bosses.BossUtil;
import draratec.theosis.util.TheosisAttributes;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class BlazeBoss implements BossBehavior {
    /**
     * Once present on a boss, this tag makes the Set.add in tick return false, so the supernova
     * starts at most once while the tag stays.
     */
    private static final String SUPERNOVA_TAG = "theosis_blaze_supernova";
    /**
     * Holds the UUIDs of bosses whose shield is currently up. The tick, incoming-damage,
     * scheduled-removal and death paths all read or change it.
     */
    private final Set<UUID> shielded = ConcurrentHashMap.newKeySet();
    @Override
    public String id() {
        return "BLAZE";
    }

    @Override
    public void onSpawn(BossContext context, LivingEntity boss, Player owner, Rarity rarity) {
        // The scale comes from config and defaults to 1.5.
        context.setScale(boss, context.config().bosses().getDouble("bosses.kits.blaze.scale", 1.5));
        AttributeInstance speed = boss.getAttribute(TheosisAttributes.GENERIC_MOVEMENT_SPEED);
        // The speed is multiplied by 1.25 and capped at 0.75: a base of 0.3 becomes 0.375, while a
        // base of 0.7 would give 0.875 and is held at 0.75.
        if (speed != null) speed.setBaseValue(Math.min(0.75, speed.getBaseValue() * 1.25));
    }

    @Override
    public void tick(BossContext context, LivingEntity boss, Mob mob, LivingEntity target, BossCooldowns cooldowns, long now, Rarity rarity) {
        // A player target is used directly; otherwise the first player that nearbyPlayers returns
        // within 34 is used.
        Player player = target instanceof Player p ? p : context.nearbyPlayers(boss, 34).stream().findFirst().orElse(null);
        Location center = boss.getLocation().clone().add(0, 1, 0);
        boss.getWorld().spawnParticle(Particle.SWEEP_ATTACK, center, 5, .9, .45, .9, 0.02);
        boss.getWorld().spawnParticle(Particle.FLAME, center, 12, .75, .55, .75, 0.02);
        // The particles above play even when no player is found, but every ability below needs
        // one.
        if (player == null) return;
        long shieldCd = context.config().bosses().getLong("bosses.kits.blaze.shield_cooldown_ms", 15000L);
        // The shielded check comes first, so cooldowns.ready is not consulted while a shield is
        // already up.
        if (!shielded.contains(boss.getUniqueId()) && cooldowns.ready("blaze_shield", now, shieldCd)) activateShield(context, boss);
        if (shielded.contains(boss.getUniqueId())) {
            double radius = context.config().bosses().getDouble("bosses.kits.blaze.shield_radius", 3.5);
            for (Player nearby : context.nearbyPlayers(boss, radius)) {
                // This is the horizontal direction from the boss to the player. When they stand
                // almost exactly above the boss it is near zero and is not normalized, so the push
                // is only the 0.25 upward part.
                Vector push = nearby.getLocation().toVector().subtract(boss.getLocation().toVector()).setY(0);
                if (push.lengthSquared() > .0001) push.normalize().multiply(.65);
                push.setY(.25);
                nearby.setVelocity(nearby.getVelocity().add(push));
                // While the shield lasts, each player inside the radius takes 1 damage on every
                // tick.
                nearby.damage(1.0, boss);
            }
        }
        long flameCd = context.config().bosses().getLong("bosses.kits.blaze.flamethrower_cooldown_ms", 10000L);
        // The pulse chain starts with 7 remaining, which gives 7 pulses in total.
        if (cooldowns.ready("blaze_flamethrower", now, flameCd)) flamePulse(context, boss, player, 7, rarity);
        // The tag add returns true only on the first call that finds the boss at or below 25%
        // health. Repeated ticks under that threshold do not restart the charge.
        if (context.healthFraction(boss) <= .25 && boss.getScoreboardTags().add(SUPERNOVA_TAG)) chargeSupernova(context, boss, rarity);
    }

    @Override
    public void onIncomingDamage(BossContext context, LivingEntity boss, EntityDamageByEntityEvent event) {
        // Reflection applies only while shielded and only to projectiles shot by a player that
        // canAffect allows. Melee and other damage pass through unchanged.
        if (!shielded.contains(boss.getUniqueId())) return;
        if (!(event.getDamager() instanceof Projectile projectile)) return;
        if (!(projectile.getShooter() instanceof Player shooter) || !context.canAffect(shooter)) return;
        event.setCancelled(true);
        projectile.remove();
        // One fireball is sent back at the shooter in place of the cancelled hit.
        context.shootFireballs(boss, shooter, 1, 1.25, .01);
        boss.getWorld().spawnParticle(Particle.FLAME, boss.getLocation().add(0, 1, 0), 24, .9, .7, .9, .04);
        boss.getWorld().playSound(boss.getLocation(), Sound.ITEM_SHIELD_BLOCK, SoundCategory.HOSTILE, 0.8f, 1.4f);
    }

    private void activateShield(BossContext context, LivingEntity boss) {
        shielded.add(boss.getUniqueId());
        int duration = context.config().bosses().getInt("bosses.kits.blaze.shield_ticks", 100);
        boss.getWorld().playSound(boss.getLocation(), Sound.BLOCK_FIRE_AMBIENT, SoundCategory.HOSTILE, 1.0f, 0.55f);
        // The shield entry is removed after the configured delay, with a floor of 20: a
        // shield_ticks of 5 still lasts 20.
        context.runLater(boss, () -> shielded.remove(boss.getUniqueId()), Math.max(20, duration));
    }
    @Override
    public void onDeath(BossContext context, LivingEntity boss) {
        // Drops the boss's shield entry at death.
        shielded.remove(boss.getUniqueId());
    }

    private void flamePulse(BossContext context, LivingEntity boss, Player target, int remaining, Rarity rarity) {
        // This chain stops on zero remaining, a dead or invalid boss or target, or a target
        // canAffect rejects. Each call reschedules itself with remaining - 1.
        if (remaining <= 0 || !boss.isValid() || boss.isDead() || !target.isValid() || target.isDead() || !context.canAffect(target)) return;
        Location start = boss.getEyeLocation();
        Vector ray = target.getEyeLocation().toVector().subtract(start.toVector());
        // The beam reaches at most 18 blocks. Lengths at or below 0.01 return early, before
        // normalize would divide by a near-zero length.
        double length = Math.min(18.0, ray.length());
        if (length <= .01) return;
        Vector direction = ray.normalize();
        // The set is new for each pulse, so a player is damaged at most once per pulse but can be
        // hit again by the next one.
        Set<UUID> hit = new HashSet<>();
        // The ray is sampled every 0.5 blocks: an 18-block beam checks 36 points.
        for (double distance = .5; distance <= length; distance += .5) {
            Location point = start.clone().add(direction.clone().multiply(distance));
            // The beam ends at the first non-passable block, so walls shield players behind them.
            if (!point.getBlock().isPassable()) break;
            boss.getWorld().spawnParticle(Particle.FLAME, point, 2, .08, .08, .08, .01);
            for (Player player : context.nearbyPlayers(boss, 20.0)) {
                if (hit.contains(player.getUniqueId())) continue;
                // The check point is one block above the player's feet. 1.5625 is 1.25 squared, so
                // a player is hit within 1.25 blocks of a sample point.
                if (player.getLocation().clone().add(0, 1, 0).distanceSquared(point) <= 1.5625) {
                    hit.add(player.getUniqueId());
                    // With the default 1.5 and a rarity ordinal of 3, the damage is 1.5 + 0.36 =
                    // 1.86.
                    double damage = context.config().bosses().getDouble("bosses.kits.blaze.flamethrower_damage", 1.5) + rarity.ordinal() * 0.12;
                    player.damage(damage, boss);
                    // Fire ticks are raised to at least 45 and never shortened.
                    player.setFireTicks(Math.max(player.getFireTicks(), 45));
                }
            }
        }
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_BLAZE_SHOOT, SoundCategory.HOSTILE, .55f, 1.35f);
        // The next pulse runs 10 later, even if this pulse hit nothing or stopped at a block.
        context.runLater(boss, () -> flamePulse(context, boss, target, remaining - 1, rarity), 10L);
    }

    private void chargeSupernova(BossContext context, LivingEntity boss, Rarity rarity) {
        // Slows the boss during the 40-delay charge before detonation.
        boss.addPotionEffect(BossUtil.effect(PotionEffectType.SLOWNESS, 40, 10));
        boss.getWorld().spawnParticle(Particle.FLAME, boss.getLocation().add(0, 1, 0), 90, 1.5, 1.0, 1.5, .04);
        boss.getWorld().playSound(boss.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, SoundCategory.HOSTILE, 1.2f, .55f);
        context.runLater(boss, () -> {
            // If the boss died or became invalid during the charge, the detonation does nothing.
            if (!boss.isValid() || boss.isDead()) return;
            double radius = context.config().bosses().getDouble("bosses.kits.blaze.supernova_radius", 8.0);
            // With the default 8.0 and a rarity ordinal of 3, the damage is 8.0 + 2.4 = 10.4.
            double damage = context.config().bosses().getDouble("bosses.kits.blaze.supernova_damage", 8.0) + rarity.ordinal() * 0.8;
            for (Player player : context.nearbyPlayers(boss, radius)) {
                player.damage(damage, boss);
                Vector push = player.getLocation().toVector().subtract(boss.getLocation().toVector()).setY(0);
                // The knockback works like the shield push but is stronger: 1.45 horizontal and
                // 0.8 upward.
                if (push.lengthSquared() > .0001) push.normalize().multiply(1.45);
                push.setY(.8);
                player.setVelocity(player.getVelocity().add(push));
                player.setFireTicks(Math.max(player.getFireTicks(), 100));
            }
            boss.getWorld().spawnParticle(Particle.EXPLOSION, boss.getLocation().add(0, 1, 0), 12, 2.1, 1.2, 2.1, .05);
            boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, SoundCategory.HOSTILE, 1.3f, .55f);
        }, 40L);
    }

}
