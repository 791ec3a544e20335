/*
 * Runs a close-range slime boss against one player. Its attacks are a one-time phase-two burst of
 * small slime minions, a fang line within 22 blocks, and a slam that knocks back players within 4
 * blocks once the target is within 10. Each attack has its own cooldown key, and the bosses config
 * supplies counts and timings.
 */
package draratec.theosis.modules.bosses.boss;

import draratec.theosis.core.Rarity;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;

public final class SlimeBoss implements BossBehavior {
    /**
     * Stored as a scoreboard tag on the boss, so the minion burst runs once per boss rather than
     * every tick.
     */
    private static final String PHASE_TAG = "theosis_phase_minions:slime";

    @Override
    public String id() {
        return "SLIME";
    }

    @Override
    public void tick(BossContext context, LivingEntity boss, Mob mob, LivingEntity target, BossCooldowns cooldowns, long now, Rarity rarity) {
        Player player = target instanceof Player p ? p : context.nearbyPlayers(boss, 24.0).stream().findFirst().orElse(null);
        if (player == null) return;

        if (context.secondPhase(boss) && !boss.getScoreboardTags().contains(PHASE_TAG)) {
            boss.addScoreboardTag(PHASE_TAG);
            int count = Math.max(1, Math.min(6, context.config().bosses().getInt("bosses.kits.slime.minions_count", 3)));
            for (int i = 0; i < count; i++) {
                // Spawn points are random offsets of up to 2.2 blocks on x and z, with no
                // safe-spot search.
                var at = boss.getLocation().clone().add(context.random().nextDouble(-2.2, 2.2), 0.2, context.random().nextDouble(-2.2, 2.2));
                var minion = context.spawnMinion(boss, EntityType.SLIME, at, player, "slime");
                if (minion instanceof org.bukkit.entity.Slime slime) slime.setSize(1);
            }
            boss.getWorld().spawnParticle(Particle.ITEM_SLIME, boss.getLocation().add(0, 1, 0), 60, 1.0, 0.8, 1.0, 0.02);
        }

        // Squared distance: 484 is 22 blocks and 100 is 10.
        double dist = player.getLocation().distanceSquared(boss.getLocation());
        long fangCd = context.config().bosses().getLong("bosses.kits.slime.fang_cooldown_ms", 7500L);
        if (dist <= 484 && cooldowns.ready("sl_fangs", now, fangCd)) {
            int count = Math.max(4, context.config().bosses().getInt("bosses.kits.slime.fang_count", 8));
            context.spawnFangLine(boss, player, count, 1.25);
            boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_EVOKER_CAST_SPELL, SoundCategory.HOSTILE, 0.9f, 0.7f);
        }

        if (dist > 100) return;
        long slamCd = context.config().bosses().getLong("bosses.kits.slime.slam_cooldown_ms", 8500L);
        // Each rarity ordinal step trims 700 ms, floored at 3500, so the default 8500 at ordinal 3
        // gives 6400.
        if (!cooldowns.ready("sl_slam", now, Math.max(3500L, slamCd - rarity.ordinal() * 700L))) return;
        for (Player nearby : context.nearbyPlayers(boss, 4.0)) {
            var push = nearby.getLocation().toVector().subtract(boss.getLocation().toVector());
            // A player standing right on the boss keeps an unnormalized push, but Y is still set
            // to 0.65, so they are launched upward anyway.
            if (push.lengthSquared() > 0.0001) push.normalize().multiply(0.95);
            push.setY(0.65);
            nearby.setVelocity(nearby.getVelocity().add(push));
        }
        boss.getWorld().spawnParticle(Particle.ITEM_SLIME, boss.getLocation().add(0, 0.8, 0), 35, 0.6, 0.3, 0.6, 0.02);
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_SLIME_SQUISH, SoundCategory.HOSTILE, 0.9f, 0.7f);
    }
}
