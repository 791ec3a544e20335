/*
 * Runs a spider boss that enlarges itself on spawn. Each tick it strips its own poison and locks
 * itself and its spider minions onto one player. It then tries three independent cooldown attacks:
 * a web on a player within 20 blocks, a vanish that hides and teleports the boss and schedules
 * restoreVisibility to undo it, and a capped minion summon.
 */
package draratec.theosis.modules.bosses.boss;

import draratec.theosis.core.Rarity;
import draratec.theosis.modules.bosses.BossUtil;
import draratec.theosis.util.TheosisAttributes;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public final class SpiderBoss implements BossBehavior {
    @Override
    public String id() {
        return "SPIDER";
    }

    @Override
    public void onSpawn(BossContext context, LivingEntity boss, Player owner, Rarity rarity) {
        AttributeInstance scale = boss.getAttribute(TheosisAttributes.GENERIC_SCALE);
        if (scale != null) {
            double configured = context.config().bosses().getDouble("bosses.kits.spider.scale", 1.65);
            // Configured scale is clamped to 1..3, so 5.0 becomes 3.0.
            scale.setBaseValue(Math.max(1.0, Math.min(3.0, configured)));
        }
        boss.removePotionEffect(PotionEffectType.POISON);
    }

    @Override
    public void tick(BossContext context, LivingEntity boss, Mob mob, LivingEntity target, BossCooldowns cooldowns, long now, Rarity rarity) {
        // Cleared at the start of every tick, so poison on the boss lasts at most until the next
        // tick.
        boss.removePotionEffect(PotionEffectType.POISON);
        Player player = target instanceof Player p ? p : context.nearbyPlayers(boss, 28.0).stream().findFirst().orElse(null);
        if (player == null) return;
        mob.setTarget(player);
        // Points spider minions within 32 blocks at the same player each tick.
        context.retargetMinions(boss, "spider", player, 32.0);

        long webCd = context.config().bosses().getLong("bosses.kits.spider.web_cooldown_ms", 8000L);
        if (player.getLocation().distanceSquared(boss.getLocation()) <= 400 && cooldowns.ready("sp_web", now, webCd)) {
            int ticks = context.config().bosses().getInt("bosses.kits.spider.web_ticks", 40);
            player.addPotionEffect(BossUtil.effect(PotionEffectType.SLOWNESS, ticks, 7));
            player.addPotionEffect(BossUtil.effect(PotionEffectType.WEAKNESS, ticks, 1));
            // Scaling velocity to 8% cancels momentum already underway.
            player.setVelocity(player.getVelocity().multiply(0.08));
            boss.getWorld().spawnParticle(Particle.BLOCK, player.getLocation().add(0, 0.9, 0), 45, 0.65, 0.9, 0.65, 0.02, Material.COBWEB.createBlockData());
            boss.getWorld().playSound(player.getLocation(), Sound.BLOCK_COBWEB_PLACE, SoundCategory.HOSTILE, 1.0f, 0.7f);
        }

        long vanishCd = context.config().bosses().getLong("bosses.kits.spider.vanish_cooldown_ms", 12_000L);
        // Unlike the web, vanish has no distance check.
        if (cooldowns.ready("sp_vanish", now, vanishCd)) {
            int ticks = context.config().bosses().getInt("bosses.kits.spider.vanish_ticks", 60);
            // Glow and name tag are hidden so invisibility conceals the boss; restoreVisibility
            // brings both back.
            boss.removePotionEffect(PotionEffectType.GLOWING);
            boss.setCustomNameVisible(false);
            boss.addPotionEffect(BossUtil.effect(PotionEffectType.INVISIBILITY, ticks, 0));
            boss.addPotionEffect(BossUtil.effect(PotionEffectType.SPEED, ticks, 3));
            context.teleportAway(boss, player, 6, 12);
            // Runs one tick after the effects expire, so 60 ticks restores on tick 61.
            context.runLater(boss, () -> restoreVisibility(context, boss), ticks + 1L);
        }

        long summonCd = context.config().bosses().getLong("bosses.kits.spider.summon_cooldown_ms", 17_000L);
        int max = context.config().bosses().getInt("bosses.kits.spider.max_minions", 5);
        if (cooldowns.ready("sp_minions", now, summonCd)) {
            // Summons only fill the gap to max_minions among spider minions within 28 blocks: max
            // 5 with 4 alive gives room 1, so one spawns even though summon_count is 3.
            int room = Math.max(0, max - context.countMinions(boss, "spider", 28.0));
            int count = Math.min(room, context.config().bosses().getInt("bosses.kits.spider.summon_count", 3));
            for (int i = 0; i < count; i++) {
                var at = context.findNearbySafeStand(boss.getLocation(), 5, 2);
                if (at != null) context.spawnMinion(boss, EntityType.SPIDER, at, player, "spider");
            }
            // The effects play when count is above zero, even if no safe spot was found.
            if (count > 0) {
                boss.getWorld().spawnParticle(Particle.LARGE_SMOKE, boss.getLocation().add(0, 0.5, 0), 30, 0.9, 0.25, 0.9, 0.03);
                boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_SPIDER_AMBIENT, SoundCategory.HOSTILE, 1.0f, 0.55f);
            }
        }
    }

    private void restoreVisibility(BossContext context, LivingEntity boss) {
        // The boss may have died or been removed during the delay; the task then does nothing.
        if (!boss.isValid() || boss.isDead()) return;
        boss.setCustomNameVisible(true);
        if (context.config().bosses().getBoolean("bosses.visual.glow", true)) {
            boss.addPotionEffect(BossUtil.effect(PotionEffectType.GLOWING, 1200, 0));
        }
    }
}
