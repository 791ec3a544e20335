/*
 * Runs a wither skeleton boss: every 2 seconds it applies Wither to players within 4 blocks, and
 * when its target is a player it steps on a rarity-scaled cooldown to a point 2.2 blocks from that
 * player on the boss's side. The step is dropped if neither that spot nor the one a block above is
 * a safe stand, or if it lies inside an arcane barrier.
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

public final class WitherSkeletonBoss implements BossBehavior {
    @Override
    public String id() {
        return "WITHER_SKELETON";
    }

    @Override
    public void tick(BossContext context, LivingEntity boss, Mob mob, LivingEntity target, BossCooldowns cooldowns, long now, Rarity rarity) {
        if (cooldowns.ready("ws_aura", now, 2000L)) {
            for (Player player : context.nearbyPlayers(boss, 4.0D)) {
                player.addPotionEffect(BossUtil.effect(PotionEffectType.WITHER, 60, 0));
            }
        }

        if (!(target instanceof Player player)) {
            return;
        }

        // Example: rarity ordinal 2 gives 12000 − 1600 = 10400 ms, never below 5000 ms.
        long cooldownMs = Math.max(5000L, 12000L - rarity.ordinal() * 800L);
        if (!cooldowns.ready("ws_step", now, cooldownMs)) {
            return;
        }

        Location original = boss.getLocation().clone();
        Vector away = original.toVector().subtract(player.getLocation().toVector());
        // Boss and player nearly coincide, so there is no direction to normalize.
        if (away.lengthSquared() < 0.0001D) {
            return;
        }

        Location destination = player.getLocation().clone().add(away.normalize().multiply(2.2D));
        // Levels the spot with the player's feet before checking it; one block higher is tried
        // once as a fallback.
        destination.setY(player.getLocation().getY());
        if (!BossUtil.isSafeStand(destination)) {
            destination.add(0, 1, 0);
            if (!BossUtil.isSafeStand(destination)) {
                return;
            }
        }

        if (context.isInsideArcaneBarrier(destination)) {
            return;
        }

        boss.getWorld().spawnParticle(Particle.LARGE_SMOKE, original.clone().add(0, 1, 0), 24, 0.6D, 0.6D, 0.6D, 0.02D);
        TheosisTeleport.teleport(boss, destination);
        boss.getWorld().spawnParticle(Particle.LARGE_SMOKE, destination.clone().add(0, 1, 0), 24, 0.6D, 0.6D, 0.6D, 0.02D);
        boss.getWorld().playSound(destination, Sound.ENTITY_WITHER_SKELETON_STEP, SoundCategory.HOSTILE, 0.9F, 0.6F);
    }
}
