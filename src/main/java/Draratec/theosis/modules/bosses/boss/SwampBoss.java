/*
 * Drives a swamp structure boss each tick: it strips poison and wither from itself, leaps at a
 * player target within 16 blocks while poisoning them, and, on a separate cooldown, summons witch
 * and zombie minions up to a configured cap. Both cooldowns come from the bosses config, with
 * floors of 3500 ms and 7000 ms that a lower configured value cannot go under.
 */
package draratec.theosis.modules.bosses.boss;

import draratec.theosis.core.Rarity;
import draratec.theosis.modules.bosses.BossUtil;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class SwampBoss implements BossBehavior {

    @Override
    public String id() {
        return "STRUCTURE_SWAMP_BASE";
    }

    @Override
    public void tick(BossContext context, LivingEntity boss, Mob mob, LivingEntity target, BossCooldowns cooldowns, long now, Rarity rarity) {
        // These removals run before any early return, so neither effect outlasts a single tick on
        // the boss.
        boss.removePotionEffect(PotionEffectType.POISON);
        boss.removePotionEffect(PotionEffectType.WITHER);

        if (target instanceof Player player
                && player.getLocation().distanceSquared(boss.getLocation()) <= 16 * 16) {
            long leapCd = context.config().bosses().getLong(
                    "bosses.structure_bosses.swamp_base.leap_cooldown_ms",
                    7500
            );
            // The floor means a configured 2000 ms still waits 3500 ms between leaps.
            if (cooldowns.ready("swamp_leap", now, Math.max(3500, leapCd))) {
                Vector dir = player.getLocation().toVector().subtract(boss.getLocation().toVector());
                // This skips the leap when the boss stands on the player, since normalizing a zero
                // vector gives NaN components.
                if (dir.lengthSquared() > 0.0001) {
                    // normalize then multiply scales every axis, and setY replaces the vertical
                    // part. A player 10 blocks due east gives (0.75, 0.35, 0), which is added to
                    // the current velocity.
                    dir.normalize().multiply(0.75).setY(0.35);
                    boss.setVelocity(boss.getVelocity().add(dir));
                    player.addPotionEffect(BossUtil.effect(PotionEffectType.POISON, 60, 0));
                    boss.getWorld().spawnParticle(
                            Particle.SPORE_BLOSSOM_AIR,
                            boss.getLocation().add(0, 1, 0),
                            24,
                            0.7, 0.5, 0.7,
                            0.02
                    );
                }
            }
        }

        long sumCd = context.config().bosses().getLong(
                "bosses.structure_bosses.swamp_base.summon_cooldown_ms",
                17000
        );
        if (!cooldowns.ready("swamp_minions", now, Math.max(7000, sumCd))) return;

        int max = context.config().bosses().getInt("bosses.structure_bosses.swamp_base.max_minions", 5);
        int current = context.countMinions(boss, "structure_swamp", 24);
        // With max 5 and 4 tagged minions within 24 blocks, room is 1 and only one spawns. A count
        // above the cap clamps to 0 rather than going negative.
        int room = Math.max(0, max - current);
        int summonCount = Math.min(
                room,
                context.config().bosses().getInt("bosses.structure_bosses.swamp_base.summon_count", 3)
        );

        for (int i = 0; i < summonCount; i++) {
            Location at = context.findNearbySafeStand(boss.getLocation(), 7, 3);
            // A failed position search skips that slot without retrying, so fewer minions than
            // summonCount may appear.
            if (at == null) continue;

            // Indices 0 and 3 are witches, so three summons give witch, zombie, zombie.
            EntityType type = (i % 3 == 0) ? EntityType.WITCH : EntityType.ZOMBIE;
            LivingEntity minion = context.spawnMinion(boss, type, at, target, "structure_swamp");
            if (minion == null) continue;

            minion.addScoreboardTag("theosis_structure_minion:swamp_base");
            if (minion instanceof Zombie zombie) {
                zombie.setAdult();
            }
        }

        // This is keyed on the planned count, so the cue plays even when every spawn attempt above
        // was skipped.
        if (summonCount > 0) {
            boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_WITCH_AMBIENT, SoundCategory.HOSTILE, 0.8f, 0.7f);
            boss.getWorld().spawnParticle(
                    Particle.WITCH,
                    boss.getLocation().add(0, 1, 0),
                    28,
                    0.8, 0.6, 0.8,
                    0.02
            );
        }
    }
}
