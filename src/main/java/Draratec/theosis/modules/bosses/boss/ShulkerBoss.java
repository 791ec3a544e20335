/*
 * Fires a shulker boss's pulse attack whenever its rarity-scaled cooldown expires. Each player
 * that nearbyPlayers returns within the radius is pulled toward the boss, lifted, damaged and
 * given levitation, with blindness added from RARE up. A player target within 18 blocks also
 * receives shulker bullets.
 */
package draratec.theosis.modules.bosses.boss;

import draratec.theosis.core.Rarity;
import draratec.theosis.modules.bosses.BossUtil;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class ShulkerBoss implements BossBehavior {

    @Override
    public String id() {
        return "SHULKER";
    }

    @Override
    public void tick(BossContext ctx, LivingEntity boss, Mob mob, LivingEntity target, BossCooldowns cd, long now, Rarity rarity) {
        // The cooldown shrinks by 900 ms per rarity ordinal, down to a floor of 4000 ms. Ordinal 2
        // gives 11000 − 1800 = 9200 ms.
        long pulseCd = Math.max(4000L, 11000L - (long) rarity.ordinal() * 900L);
        if (!cd.ready("sh_pulse", now, pulseCd)) return;

        World world = boss.getWorld();
        // The center is one block above the boss's feet, and both the pull and the particles aim
        // at it.
        Location center = boss.getLocation().clone().add(0.0, 1.0, 0.0);
        double radius = 7.0 + rarity.ordinal() * 0.5;
        int levitation = 40 + rarity.ordinal() * 10 + (rarity == Rarity.MYTHIC ? 5 : 0);
        int amp = rarity.ordinal() >= Rarity.EPIC.ordinal() ? 1 : 0;
        double baseDamage = 2.0 + rarity.ordinal();
        for (Player p : ctx.nearbyPlayers(boss, radius)) {
            Vector pull = center.toVector().subtract(p.getLocation().toVector());
            // Skips the pull for a player at the center, since normalizing a near-zero vector
            // would produce NaN velocity.
            if (pull.lengthSquared() > 0.0001) {
                pull.normalize().multiply(0.20 + rarity.ordinal() * 0.05);
                // Y is overwritten after scaling, so the upward lift is fixed by rarity rather
                // than by height difference.
                pull.setY(0.18 + rarity.ordinal() * 0.04);
                p.setVelocity(p.getVelocity().add(pull));
            }
            p.damage(baseDamage, boss);
            p.addPotionEffect(BossUtil.effect(PotionEffectType.LEVITATION, levitation, amp));
            if (rarity.ordinal() >= Rarity.RARE.ordinal()) {
                p.addPotionEffect(BossUtil.effect(PotionEffectType.BLINDNESS, 20, 0));
            }
        }

        if (target instanceof Player p && p.getLocation().distanceSquared(boss.getLocation()) <= 324.0) {
            // One bullet plus the ordinal, capped at three extra, giving four at most.
            ctx.spawnShulkerBullets(boss, p, 1 + Math.min(3, rarity.ordinal()));
        }

        world.spawnParticle(Particle.END_ROD, center, 40 + rarity.ordinal() * 12, 0.9, 0.7, 0.9, 0.02);
        world.spawnParticle(Particle.PORTAL, center, 28 + rarity.ordinal() * 10, 1.0, 0.8, 1.0, 0.08);
        world.playSound(boss.getLocation(), Sound.ENTITY_SHULKER_SHOOT, SoundCategory.HOSTILE, 1.0f, 0.65f);
        world.playSound(boss.getLocation(), Sound.BLOCK_ENDER_CHEST_OPEN, SoundCategory.HOSTILE, 0.7f, 0.85f);
    }
}
