/*
 * Makes the troll boss dash at a player target within 24 blocks at most every 3.5 seconds, with
 * particle and roar cues, and hits close targets with darkness.
 */
package draratec.theosis.modules.bosses.boss;

import draratec.theosis.core.Rarity;
import draratec.theosis.modules.bosses.BossUtil;

import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class TrollBoss implements BossBehavior {

    @Override
    public String id() {
        return "TROLL";
    }

    @Override
    public void tick(BossContext context, LivingEntity boss, Mob mob, LivingEntity target, BossCooldowns cooldowns, long now, Rarity rarity) {
        if (!(target instanceof Player player)) return;
        if (player.getLocation().distanceSquared(boss.getLocation()) > 24 * 24) return;
        if (!cooldowns.ready("tr_dash", now, 3500)) return;

        Vector dir = player.getLocation().toVector().subtract(boss.getLocation().toVector());

        // This guards normalize against a zero-length vector when the boss and player share a
        // position.
        if (dir.lengthSquared() < 0.0001) return;

        // The dash is 1.35 horizontally toward the player with a fixed 0.35 lift, added to the
        // existing velocity.
        dir.normalize().multiply(1.35).setY(0.35);

        boss.setVelocity(boss.getVelocity().add(dir));
        boss.getWorld().spawnParticle(
                org.bukkit.Particle.ANGRY_VILLAGER,
                boss.getLocation().add(0, 1, 0),
                8,
                0.3, 0.3, 0.3,
                0.01
        );
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_RAVAGER_ROAR, SoundCategory.HOSTILE, 0.55f, 0.95f);

        // Velocity was only just set, so this still measures the distance from before the dash:
        // the player must already be within 5 blocks.
        if (player.getLocation().distanceSquared(boss.getLocation()) <= 5 * 5) {
            player.addPotionEffect(BossUtil.effect(org.bukkit.potion.PotionEffectType.DARKNESS, 40, 0));
        }
    }
}
