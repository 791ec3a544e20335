/*
 * Runs a zombie boss: on spawn it sets the boss's scale from config, clamped to 1.0–2.5 with a
 * 1.45 default. Each tick it picks a target player, summons a one-time guard of armed zombie
 * minions when the second phase starts, and when the player is within 10 blocks pulls them toward
 * the boss on a rarity-scaled cooldown. A scoreboard tag on the boss records that the guard was
 * summoned.
 */
package draratec.theosis.modules.bosses.boss;

import draratec.theosis.core.Rarity;
import draratec.theosis.modules.bosses.BossUtil;
import draratec.theosis.util.TheosisAttributes;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class ZombieBoss implements BossBehavior {
    /**
     * The tag stays on the boss entity, so the guard is summoned at most once per boss even though
     * secondPhase stays true on later ticks.
     */
    private static final String PHASE_TAG = "theosis_phase_minions:zombie";

    @Override
    public String id() {
        return "ZOMBIE";
    }

    @Override
    public void onSpawn(BossContext context, LivingEntity boss, Player owner, Rarity rarity) {
        AttributeInstance scale = boss.getAttribute(TheosisAttributes.GENERIC_SCALE);
        if (scale == null) {
            return;
        }
        double configured = context.config().bosses().getDouble("bosses.kits.zombie.scale", 1.45D);
        scale.setBaseValue(Math.max(1.0D, Math.min(2.5D, configured)));
    }

    @Override
    public void tick(BossContext context, LivingEntity boss, Mob mob, LivingEntity target, BossCooldowns cooldowns, long now, Rarity rarity) {
        // Prefers the attack target if it is a player, else the first player returned within 24
        // blocks.
        Player player = target instanceof Player p ? p : context.nearbyPlayers(boss, 24.0D).stream().findFirst().orElse(null);
        if (player == null) {
            return;
        }

        if (context.secondPhase(boss) && !boss.getScoreboardTags().contains(PHASE_TAG)) {
            boss.addScoreboardTag(PHASE_TAG);
            summonRoyalGuard(context, boss, player, rarity);
        }

        // 100 is 10 squared: the grasp only reaches players within 10 blocks.
        if (player.getLocation().distanceSquared(boss.getLocation()) > 100.0D) {
            return;
        }

        long base = context.config().bosses().getLong("bosses.kits.zombie.grasp_cooldown_ms", 7000L);
        // Example: ordinal 3 gives 7000 − 1800 = 5200 ms, with a 3000 ms floor.
        long cooldownMs = Math.max(3000L, base - rarity.ordinal() * 600L);
        if (!cooldowns.ready("z_grasp", now, cooldownMs)) {
            return;
        }

        Vector pull = boss.getLocation().toVector().subtract(player.getLocation().toVector());
        // Horizontal pull has length 0.95 toward the boss, unless both stand on the same spot; the
        // upward part is then fixed at 0.25 in either case.
        if (pull.lengthSquared() > 0.0001D) {
            pull.normalize().multiply(0.95D);
        }
        pull.setY(0.25D);
        // Added to the player's current velocity rather than replacing it.
        player.setVelocity(player.getVelocity().add(pull));
        player.addPotionEffect(BossUtil.effect(PotionEffectType.SLOWNESS, 40, 0));
        boss.getWorld().spawnParticle(Particle.SMOKE, player.getLocation().add(0, 1, 0), 18, 0.5D, 0.4D, 0.5D, 0.02D);
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_ZOMBIE_ATTACK_IRON_DOOR, SoundCategory.HOSTILE, 0.7F, 0.7F);
    }

    private void summonRoyalGuard(BossContext context, LivingEntity boss, Player target, Rarity rarity) {
        int configured = context.config().bosses().getInt("bosses.kits.zombie.phase2_minions", 3);
        // Configured count is clamped to 1–6.
        int count = Math.max(1, Math.min(6, configured));

        for (int i = 0; i < count; i++) {
            Location at = context.findNearbySafeStand(boss.getLocation(), 4, 2);
            // With no safe stand within the search range, the minion spawns just above the boss.
            if (at == null) {
                at = boss.getLocation().clone().add(0, 0.2D, 0);
            }

            LivingEntity minion = context.spawnMinion(boss, EntityType.ZOMBIE, at, target, "zombie_guard");
            // A minion that failed to spawn or has no equipment is skipped and gets no gear.
            if (minion == null || minion.getEquipment() == null) {
                continue;
            }

            EntityEquipment equipment = minion.getEquipment();
            // Iron sword from EPIC upward, otherwise stone. Sharpness uses integer division, e.g.
            // ordinal 3 gives level 1 + 1 = 2.
            ItemStack sword = new ItemStack(rarity.ordinal() >= Rarity.EPIC.ordinal() ? Material.IRON_SWORD : Material.STONE_SWORD);
            context.enchant(sword, Enchantment.SHARPNESS, 1 + rarity.ordinal() / 2);
            equipment.setItemInMainHand(sword);
            equipment.setHelmet(new ItemStack(Material.IRON_HELMET));
            context.noDrops(equipment);
        }

        boss.getWorld().spawnParticle(Particle.SOUL, boss.getLocation().add(0, 1, 0), 42, 1.1D, 0.5D, 1.1D, 0.03D);
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_ZOMBIE_VILLAGER_CONVERTED, SoundCategory.HOSTILE, 1.0F, 0.55F);
    }
}
