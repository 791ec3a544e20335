/*
 * Hoglin-style boss whose charge is a chain of scheduled steps, with a shared set marking bosses
 * that are mid-charge. tick picks a player and, while the boss is not charging, either queues a
 * charge (set target, roar, beginCharge 20 ticks later) or, on its own cooldown, stomps nearby
 * players. beginCharge fixes a horizontal direction once. chargeStep then drives the boss along it
 * every 2 ticks until it hits a player or a wall, runs out of steps, or the boss is gone.
 * Projectile damage is reduced by a configured fraction.
 */
package draratec.theosis.modules.bosses.boss;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.core.Rarity;
import draratec.theosis.modules.bosses.BossUtil;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class HoglinBoss implements BossBehavior {

    /**
     * Holds a boss's UUID from the moment a charge is queued until an exit of beginCharge or
     * chargeStep, or onDeath, removes it. Keying by UUID lets one behaviour instance track several
     * bosses.
     */
    private final Set<UUID> charging = ConcurrentHashMap.newKeySet();

    @Override
    public String id() {
        return "HOGLIN";
    }

    @Override
    public void onSpawn(BossContext context, LivingEntity boss, Player owner, Rarity rarity) {
        double scale = context.config().bosses().getDouble("bosses.kits.hoglin.scale", 1.6);
        context.setScale(boss, scale);
    }

    @Override
    public void tick(BossContext context, LivingEntity boss, Mob mob, LivingEntity target, BossCooldowns cooldowns, long now, Rarity rarity) {
        Player player = target instanceof Player p
                ? p
                : context.nearbyPlayers(boss, 30.0).stream().findFirst().orElse(null);

        // While a boss is in the set, tick does nothing, so neither a second charge nor a stomp
        // can start mid-charge.
        if (player == null || charging.contains(boss.getUniqueId())) {
            return;
        }

        long chargeCooldown = context.config().bosses().getLong("bosses.kits.hoglin.charge_cooldown_ms", 10_000L);
        // This branch returns after queuing the charge, so the stomp is only tried on ticks when
        // the charge cooldown is not ready.
        if (cooldowns.ready("hoglin_charge", now, chargeCooldown)) {
            charging.add(boss.getUniqueId());
            mob.setTarget(player);
            boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_RAVAGER_ROAR, SoundCategory.HOSTILE, 1.0F, 0.72F);
            boss.getWorld().spawnParticle(Particle.LARGE_SMOKE, boss.getLocation().add(0, 0.7, 0), 24, 0.8, 0.4, 0.8, 0.03);
            context.runLater(boss, () -> beginCharge(context, boss, player), 20L);
            return;
        }

        long stompCooldown = context.config().bosses().getLong("bosses.kits.hoglin.stomp_cooldown_ms", 8_500L);
        if (!cooldowns.ready("hoglin_stomp", now, stompCooldown)) {
            return;
        }

        double radius = context.config().bosses().getDouble("bosses.kits.hoglin.stomp_radius", 6.0);
        for (Player nearby : context.nearbyPlayers(boss, radius)) {
            nearby.setSprinting(false);
            nearby.addPotionEffect(BossUtil.effect(PotionEffectType.WEAKNESS, 80, 1));
            nearby.addPotionEffect(BossUtil.effect(PotionEffectType.SLOWNESS, 80, 0));
        }

        boss.getWorld().spawnParticle(Particle.EXPLOSION, boss.getLocation().add(0, 0.2, 0), 5, 1.5, 0.12, 1.5, 0.02);
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_HOGLIN_ANGRY, SoundCategory.HOSTILE, 1.0F, 0.60F);
    }

    @Override
    public void onIncomingDamage(BossContext context, LivingEntity boss, EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Projectile)) {
            return;
        }

        double reduction = context.config().bosses().getDouble("bosses.kits.hoglin.ranged_damage_reduction", 0.70D);
        // The reduction is capped at 0.95, so projectiles keep at least 5% of their damage. The
        // default 0.70 gives a multiplier of 0.30, and a config of 1.2 gives 0.05.
        double multiplier = Math.max(0.0D, 1.0D - Math.min(0.95D, reduction));
        event.setDamage(event.getDamage() * multiplier);
        boss.getWorld().spawnParticle(Particle.CRIT, boss.getLocation().add(0, 1.0, 0), 8, 0.5, 0.5, 0.5, 0.02);
    }

    private void beginCharge(BossContext context, LivingEntity boss, Player target) {
        // Everything is re-checked because 20 ticks have passed since the wind-up. Any failure
        // clears the charging flag so the boss can act again.
        if (!boss.isValid() || boss.isDead() || !target.isValid() || target.isDead() || !context.canAffect(target)) {
            charging.remove(boss.getUniqueId());
            return;
        }

        // The direction is flattened to horizontal and fixed here; later steps never steer toward
        // the player.
        Vector direction = target.getLocation().toVector().subtract(boss.getLocation().toVector()).setY(0.0);
        // A target straight above or below gives a near-zero vector that cannot be normalized, so
        // the charge is dropped and the flag cleared.
        if (direction.lengthSquared() < 0.0001) {
            charging.remove(boss.getUniqueId());
            return;
        }

        // 24 steps at 2 ticks each bound the charge to about 48 ticks.
        chargeStep(context, boss, direction.normalize(), 24);
    }

    private void chargeStep(BossContext context, LivingEntity boss, Vector direction, int remainingTicks) {
        if (!boss.isValid() || boss.isDead()) {
            charging.remove(boss.getUniqueId());
            return;
        }

        if (remainingTicks <= 0) {
            charging.remove(boss.getUniqueId());
            return;
        }

        // Running into a wall ends the charge, zeroes velocity and applies slowness at amplifier
        // 10 to the boss.
        if (wallAhead(boss.getLocation(), direction)) {
            charging.remove(boss.getUniqueId());
            boss.setVelocity(new Vector(0, 0, 0));
            boss.addPotionEffect(BossUtil.effect(PotionEffectType.SLOWNESS, 60, 10));
            boss.getWorld().spawnParticle(Particle.CRIT, boss.getLocation().add(0, 1.0, 0), 28, 0.7, 0.7, 0.7, 0.03);
            boss.getWorld().playSound(boss.getLocation(), Sound.BLOCK_ANVIL_LAND, SoundCategory.HOSTILE, 1.0F, 0.65F);
            return;
        }

        Vector velocity = direction.clone().multiply(1.25D);
        // Vertical speed keeps the boss's current upward motion but never drops below 0.05.
        velocity.setY(Math.max(0.05, boss.getVelocity().getY()));
        boss.setVelocity(velocity);
        boss.getWorld().spawnParticle(Particle.EXPLOSION, boss.getLocation().add(0, 0.25, 0), 2, 0.55, 0.10, 0.55, 0.01);

        // The charge ends on the first player hit.
        for (Player player : context.nearbyPlayers(boss, 2.0)) {
            double damage = context.config().bosses().getDouble("bosses.kits.hoglin.charge_damage", 7.0);
            player.damage(damage, boss);
            // Knockback is 1.8 along the charge direction with a fixed 1.15 lift, added to the
            // player's existing velocity.
            Vector knockback = direction.clone().multiply(1.8D);
            knockback.setY(1.15D);
            player.setVelocity(player.getVelocity().add(knockback));
            charging.remove(boss.getUniqueId());
            return;
        }

        // With no player within 2 blocks, the next step runs 2 ticks later with the same direction
        // and one fewer step.
        context.runLater(boss, () -> chargeStep(context, boss, direction, remainingTicks - 1), 2L);
    }

    private boolean wallAhead(Location location, Vector direction) {
        // Looks 1.5 blocks ahead at heights 0.4 and 1.4; a non-passable block at either height
        // counts as a wall.
        Location front = location.clone().add(direction.clone().multiply(1.5));
        return !front.clone().add(0.0, 0.4, 0.0).getBlock().isPassable() || !front.clone().add(0.0, 1.4, 0.0).getBlock().isPassable();
    }

    @Override
    public void onDeath(BossContext context, LivingEntity boss) {
        // Clears the flag so a boss that dies mid-charge leaves no stale entry.
        charging.remove(boss.getUniqueId());
    }
}
