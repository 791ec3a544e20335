/*
 * Ghast-style boss. On spawn it is scaled from config and lifted into open air when a spot is
 * found. Each tick it emits soul-fire particles and, when a player is found, runs three attacks
 * with separate cooldowns: a fireball volley, a wail that darkens and levitates nearby players,
 * and a vortex. The vortex is a self-rescheduling chain of pulses that pulls players toward a
 * point below the boss and fires at the focused player on even pulses.
 */
package draratec.theosis.modules.bosses.boss;

import draratec.theosis.core.Rarity;
import draratec.theosis.modules.bosses.BossUtil;
import draratec.theosis.util.TheosisTeleport;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class GhastBoss implements BossBehavior {

    @Override
    public String id() {
        return "GHAST";
    }

    @Override
    public void onSpawn(BossContext context, LivingEntity boss, Player owner, Rarity rarity) {
        double scale = context.config().bosses().getDouble("bosses.kits.ghast.scale", 1.8);
        context.setScale(boss, scale);

        // If no open-air spot is returned, the boss stays where it spawned.
        Location airborne = context.findOpenAir(boss.getLocation(), 10, 12, 3, 5);
        if (airborne != null) {
            TheosisTeleport.teleport(boss, airborne);
        }
    }

    @Override
    public void tick(BossContext context, LivingEntity boss, Mob mob, LivingEntity target, BossCooldowns cooldowns, long now, Rarity rarity) {
        // An explicit Player target wins; otherwise the first player within 42 blocks, in the
        // order nearbyPlayers returns them, is used.
        Player player = target instanceof Player p
                ? p
                : context.nearbyPlayers(boss, 42.0).stream().findFirst().orElse(null);

        Location eyes = boss.getEyeLocation();
        // Ambient particles are drawn before the null check, so the boss shows them even with no
        // player around.
        boss.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, eyes, 8, 0.7, 0.45, 0.7, 0.015);
        if (player == null) {
            return;
        }

        long meteorCooldown = context.config().bosses().getLong("bosses.kits.ghast.meteor_cooldown_ms", 9_500L);
        if (cooldowns.ready("gh_meteors", now, meteorCooldown)) {
            // The configured count is clamped to 3..7, so 10 yields 7 and 1 yields 3. Speed grows
            // 0.025 per rarity step from 0.72; ordinal 4 gives 0.82.
            int count = Math.max(3, Math.min(7, context.config().bosses().getInt("bosses.kits.ghast.meteor_count", 5)));
            context.shootNetherFireballs(boss, player, count, 0.72D + (rarity.ordinal() * 0.025D), 0.20D);
            boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_GHAST_SHOOT, SoundCategory.HOSTILE, 1.0F, 0.58F);
        }

        long wailCooldown = context.config().bosses().getLong("bosses.kits.ghast.wail_cooldown_ms", 18_000L);
        // Meteors, wail and vortex use separate cooldown keys, so more than one can fire on the
        // same tick.
        if (cooldowns.ready("gh_wail", now, wailCooldown)) {
            int wailTicks = context.config().bosses().getInt("bosses.kits.ghast.wail_ticks", 60);
            double radius = context.config().bosses().getDouble("bosses.kits.ghast.wail_radius", 20.0);

            for (Player nearby : context.nearbyPlayers(boss, radius)) {
                nearby.addPotionEffect(BossUtil.effect(PotionEffectType.DARKNESS, wailTicks, 0));
                nearby.addPotionEffect(BossUtil.effect(PotionEffectType.LEVITATION, wailTicks, 0));
            }

            boss.getWorld().spawnParticle(Particle.SONIC_BOOM, eyes, 2, 0.4, 0.3, 0.4, 0.0);
            boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_GHAST_SCREAM, SoundCategory.HOSTILE, 1.25F, 0.45F);
        }

        long vortexCooldown = context.config().bosses().getLong("bosses.kits.ghast.vortex_cooldown_ms", 15_000L);
        if (!cooldowns.ready("gh_vortex", now, vortexCooldown)) {
            return;
        }

        // Seven pulses spaced 10 ticks apart make a vortex last about 70 ticks, with fireballs on
        // pulses 6, 4 and 2.
        vortexPulse(context, boss, player, 7);
    }

    private void vortexPulse(BossContext context, LivingEntity boss, Player focus, int pulses) {
        // Each pulse re-checks the boss first, so a dead or removed boss ends the chain with no
        // further effects.
        if (pulses <= 0 || !boss.isValid() || boss.isDead()) {
            return;
        }

        // The centre sits up to 5 blocks below the boss but never below the world's minimum
        // height. A boss 3 blocks above that floor gets a centre 3 blocks down.
        Location center = boss.getLocation().clone().subtract(0.0, Math.min(5.0, boss.getLocation().getY() - boss.getWorld().getMinHeight()), 0.0);
        boss.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, center, 28, 2.8, 1.2, 2.8, 0.06);
        boss.getWorld().spawnParticle(Particle.REVERSE_PORTAL, center, 22, 2.2, 1.0, 2.2, 0.05);

        for (Player player : context.nearbyPlayers(boss, 18.0)) {
            Vector pull = center.toVector().subtract(player.getLocation().toVector());
            // A player practically at the centre is skipped, because normalizing a near-zero
            // vector gives no usable direction.
            if (pull.lengthSquared() <= 0.0001) {
                continue;
            }

            // Each pulse damps the player's current velocity to 72% and adds a pull of length
            // 0.34. The pull's downward component is capped at -0.08.
            pull.normalize().multiply(0.34);
            pull.setY(Math.max(-0.08, pull.getY()));
            player.setVelocity(player.getVelocity().multiply(0.72).add(pull));
        }

        // The focus is re-checked on every pulse, since it may die or become unaffectable while
        // the chain runs.
        if (pulses % 2 == 0 && focus.isValid() && !focus.isDead() && context.canAffect(focus)) {
            context.shootFireballs(boss, focus, 1, 0.75, 0.08);
        }

        context.runLater(boss, () -> vortexPulse(context, boss, focus, pulses - 1), 10L);
    }
}
