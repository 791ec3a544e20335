/*
 * Makes the boss swap places with its Player target on a rarity-scaled cooldown. Each tick it
 * stops early unless the target is a player the context may affect, within 28 blocks, and the
 * "en_swap" cooldown is ready. It then moves the boss onto the player's spot and schedules the
 * player's move to the boss's old spot, followed by blindness.
 */
package draratec.theosis.modules.bosses.boss;

import draratec.theosis.core.Rarity;
import draratec.theosis.modules.bosses.BossUtil;
import draratec.theosis.util.TheosisScheduler;
import draratec.theosis.util.TheosisTeleport;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public final class EndermanBoss implements BossBehavior {

    @Override
    public String id() {
        return "ENDERMAN";
    }

    @Override
    public void tick(BossContext context, LivingEntity boss, Mob mob, LivingEntity target, BossCooldowns cooldowns, long now, Rarity rarity) {
        if (!(target instanceof Player player)) {
            return;
        }

        if (!context.canAffect(player)) {
            return;
        }

        if (player.getLocation().distanceSquared(boss.getLocation()) > 28.0 * 28.0) {
            return;
        }

        // Each rarity step cuts 900 ms from 14 s, with a floor of 6 s. Ordinal 4 gives 14000 -
        // 3600 = 10400 ms, and ordinals 9 and up all give 6000 ms.
        long cooldown = Math.max(6_000L, 14_000L - (rarity.ordinal() * 900L));
        if (!cooldowns.ready("en_swap", now, cooldown)) {
            return;
        }

        // Both positions are cloned before either teleport, so the swap uses where each stood
        // before anything moved.
        Location bossLocation = boss.getLocation().clone();
        Location playerLocation = player.getLocation().clone();

        // These departure particles appear even when the barrier check below cancels the swap.
        boss.getWorld().spawnParticle(Particle.PORTAL, bossLocation.clone().add(0, 1, 0), 40, 0.6, 0.6, 0.6, 0.0);

        if (context.isInsideArcaneBarrier(playerLocation)) {
            return;
        }

        TheosisTeleport.teleport(boss, playerLocation);
        // The boss moves inline, but the player's teleport and blindness run through the scheduler
        // bound to the player.
        TheosisScheduler.entity(context.plugin(), player, () -> {
            TheosisTeleport.teleport(player, bossLocation);
            player.addPotionEffect(BossUtil.effect(PotionEffectType.BLINDNESS, 20, 0));
        });

        boss.getWorld().spawnParticle(Particle.PORTAL, playerLocation.clone().add(0, 1, 0), 40, 0.6, 0.6, 0.6, 0.0);
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, SoundCategory.HOSTILE, 1.0F, 0.7F);
    }
}
