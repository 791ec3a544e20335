/*
 * Drives a ranged skeleton boss that keeps its distance from one player. Each tick it picks a
 * player and runs a one-time phase-two minion summon. It then backs off, teleports away and fires
 * arrow volleys, each gated by its own cooldown key and by squared distance. Volley arrows may
 * carry an effect name through the context, and onProjectileDamage reads that name back on hit to
 * apply poison, levitation or fire.
 */
package draratec.theosis.modules.bosses.boss;

import java.util.List;

import draratec.theosis.core.Rarity;
import draratec.theosis.modules.bosses.BossUtil;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.potion.PotionEffectType;

public final class SkeletonBoss implements BossBehavior {
    /**
     * Kept as a scoreboard tag on the boss entity, so the phase-two summon runs once per boss for
     * as long as the tag stays.
     */
    private static final String PHASE_TAG = "theosis_phase_minions:skeleton";

    @Override
    public String id() {
        return "SKELETON";
    }

    @Override
    public void tick(BossContext context, LivingEntity boss, Mob mob, LivingEntity target, BossCooldowns cooldowns, long now, Rarity rarity) {
        // Uses the target if it is a player, else the first player the context returns within 30
        // blocks; with none, the tick does nothing.
        Player player = target instanceof Player p ? p : context.nearbyPlayers(boss, 30.0).stream().findFirst().orElse(null);
        if (player == null) return;

        // The tag goes on before summoning, so later ticks skip this block even if no minion
        // spawns.
        if (context.secondPhase(boss) && !boss.getScoreboardTags().contains(PHASE_TAG)) {
            boss.addScoreboardTag(PHASE_TAG);
            summonAxeGuard(context, boss, player, rarity);
            retreat(boss, player, 1.25);
            context.teleportAway(boss, player, 6, 11);
        }

        // Squared distance, so 36 means 6 blocks, 676 means 26 and 900 means 30.
        double dist = player.getLocation().distanceSquared(boss.getLocation());
        if (dist <= 36 && cooldowns.ready("sk_retreat", now, 2200)) retreat(boss, player, 0.82);

        long teleportCd = context.config().bosses().getLong("bosses.kits.skeleton.teleport_cooldown_ms", 11_000L);
        // The configured cooldown is floored at 5000 ms.
        if (dist <= 676 && cooldowns.ready("sk_teleport", now, Math.max(5000L, teleportCd))) {
            context.teleportAway(boss, player, 5, 10);
        }

        if (dist > 900) return;
        long volleyCd = context.config().bosses().getLong("bosses.kits.skeleton.volley_cooldown_ms", 9_000L);
        // Each rarity ordinal step cuts 700 ms, floored at 3500. The default 9000 at ordinal 2
        // gives 7600, and at ordinal 8 it gives 3400, raised to 3500.
        if (!cooldowns.ready("sk_volley", now, Math.max(3500L, volleyCd - rarity.ordinal() * 700L))) return;

        int count = Math.max(2, context.config().bosses().getInt("bosses.kits.skeleton.volley_arrows", 4));
        List<org.bukkit.entity.Arrow> arrows = context.shootArrows(boss, player, count, 2.3 + rarity.ordinal() * 0.06, 0.06);
        List<String> effects = context.config().bosses().getStringList("bosses.kits.skeleton.arrow_effects");
        // An empty config list falls back to the three names that onProjectileDamage handles.
        if (effects.isEmpty()) effects = List.of("POISON", "LEVITATION", "FIRE");
        // Clamped to 0..1, and an arrow is skipped when its roll exceeds it, so 0.70 tags about
        // seven arrows in ten.
        double chance = Math.max(0.0, Math.min(1.0, context.config().bosses().getDouble("bosses.kits.skeleton.effect_chance", 0.70)));
        for (var arrow : arrows) {
            if (context.random().nextDouble() > chance) continue;
            String effect = effects.get(context.random().nextInt(effects.size()));
            if (effect != null && !effect.isBlank()) context.setArrowEffect(arrow, effect);
        }
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_SKELETON_SHOOT, SoundCategory.HOSTILE, 0.9f, 0.72f);
    }

    @Override
    public void onProjectileDamage(BossContext context, Projectile projectile, LivingEntity victim) {
        String effect = context.arrowEffect(projectile);
        if (effect == null) return;
        // Root-locale upper-casing lets config names match in any letter case; unknown names do
        // nothing.
        switch (effect.toUpperCase(java.util.Locale.ROOT)) {
            case "POISON" -> victim.addPotionEffect(BossUtil.effect(PotionEffectType.POISON, context.config().bosses().getInt("bosses.kits.skeleton.poison_ticks", 60), 0));
            case "LEVITATION" -> victim.addPotionEffect(BossUtil.effect(PotionEffectType.LEVITATION, context.config().bosses().getInt("bosses.kits.skeleton.levitation_ticks", 32), 0));
            // Taking the max keeps a longer burn already on the victim.
            case "FIRE" -> victim.setFireTicks(Math.max(victim.getFireTicks(), context.config().bosses().getInt("bosses.kits.skeleton.fire_ticks", 70)));
            default -> {}
        }
    }

    private void summonAxeGuard(BossContext context, LivingEntity boss, Player player, Rarity rarity) {
        // Clamped to 1..6, but a loop pass with no safe spot, no minion or no equipment is
        // skipped, so fewer may appear.
        int count = Math.max(1, Math.min(6, context.config().bosses().getInt("bosses.kits.skeleton.phase2_axe_minions", 3)));
        for (int i = 0; i < count; i++) {
            var at = context.findNearbySafeStand(boss.getLocation(), 4, 2);
            if (at == null) continue;
            org.bukkit.entity.LivingEntity minion = context.spawnMinion(boss, EntityType.SKELETON, at, player, "skeleton_axe");
            if (minion == null) continue;
            var eq = minion.getEquipment();
            if (eq == null) continue;
            // EPIC or higher gets a diamond axe; sharpness is 1 plus half the ordinal rounded
            // down, so ordinal 3 gives level 2.
            org.bukkit.inventory.ItemStack axe = new org.bukkit.inventory.ItemStack(rarity.ordinal() >= Rarity.EPIC.ordinal() ? Material.DIAMOND_AXE : Material.IRON_AXE);
            context.enchant(axe, Enchantment.SHARPNESS, 1 + rarity.ordinal() / 2);
            eq.setItemInMainHand(axe);
            eq.setHelmet(new org.bukkit.inventory.ItemStack(Material.CHAINMAIL_HELMET));
            context.noDrops(eq);
        }
        boss.getWorld().spawnParticle(Particle.SOUL, boss.getLocation().add(0, 1.0, 0), 45, 1.0, 0.7, 1.0, 0.04);
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_SKELETON_CONVERTED_TO_STRAY, SoundCategory.HOSTILE, 1.0f, 0.6f);
    }

    private void retreat(LivingEntity boss, Player player, double strength) {
        var away = boss.getLocation().toVector().subtract(player.getLocation().toVector());
        // Boss and player on the same spot: no direction to push in
        if (away.lengthSquared() < 0.0001) return;
        // Y is set after scaling, so the lift is 0.28 whatever the strength; only the horizontal
        // push scales.
        away.normalize().multiply(strength).setY(0.28);
        boss.setVelocity(boss.getVelocity().multiply(0.25).add(away));
    }
}
