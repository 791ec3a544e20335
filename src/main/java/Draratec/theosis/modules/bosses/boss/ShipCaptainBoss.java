/*
 * Drives a ship-captain boss with three moves, each gated by its own key in BossCooldowns. When
 * the target is a player within 18 blocks, the boss may teleport to a nearby safe spot with ink
 * and splash effects, then slash the player if they are close. Independently of the target, it
 * tops up armoured skeleton minions toward a configured cap.
 */
package draratec.theosis.modules.bosses.boss;

import draratec.theosis.core.Rarity;
import draratec.theosis.modules.bosses.BossUtil;
import draratec.theosis.util.TheosisTeleport;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

public final class ShipCaptainBoss implements BossBehavior {

    @Override
    public String id() {
        return "STRUCTURE_SHIP";
    }

    @Override
    public void tick(BossContext ctx, LivingEntity boss, Mob mob, LivingEntity target, BossCooldowns cd, long now, Rarity rarity) {
        // 324 is 18 squared. Teleport and slash are considered only for a player target within 18
        // blocks.
        if (target instanceof Player p && p.getLocation().distanceSquared(boss.getLocation()) <= 324.0) {
            long tpCd = ctx.config().bosses().getLong("bosses.structure_bosses.ship.teleport_cooldown_ms", 9000L);
            // The configured cooldown is floored at 3500 ms. The cooldown is consumed even when no
            // safe spot is found.
            if (cd.ready("ship_tp", now, Math.max(3500L, tpCd))) {
                Location nearby = ctx.findNearbySafeStand(boss.getLocation(), 9, 4);
                if (nearby != null) {
                    boss.getWorld().spawnParticle(Particle.SQUID_INK, boss.getLocation().add(0.0, 1.0, 0.0), 24, 0.5, 0.4, 0.5, 0.02);
                    TheosisTeleport.teleport(boss, nearby);
                    boss.getWorld().spawnParticle(Particle.SPLASH, nearby.clone().add(0.0, 1.0, 0.0), 35, 0.6, 0.5, 0.6, 0.03);
                    boss.getWorld().playSound(nearby, Sound.ENTITY_ENDERMAN_TELEPORT, SoundCategory.HOSTILE, 0.85f, 0.75f);
                    // Re-sets the target after the teleport so the boss keeps pursuing the same
                    // player.
                    mob.setTarget(p);
                }
            }

            long slashCd = ctx.config().bosses().getLong("bosses.structure_bosses.ship.slash_cooldown_ms", 5500L);
            // 17.64 is 4.2 squared. The distance is measured after any teleport, so a jump can
            // bring the player into or out of slash range.
            if (p.getLocation().distanceSquared(boss.getLocation()) <= 17.64 && cd.ready("ship_slash", now, Math.max(2500L, slashCd))) {
                p.addPotionEffect(BossUtil.effect(PotionEffectType.SLOWNESS, 40, 0));
                // Only EPIC hits for 7.0. Every other rarity, including MYTHIC, hits for 5.5.
                p.damage(rarity == Rarity.EPIC ? 7.0 : 5.5, boss);
                boss.getWorld().spawnParticle(Particle.SWEEP_ATTACK, p.getLocation().add(0.0, 1.0, 0.0), 2, 0.3, 0.2, 0.3, 0.01);
            }
        }

        long summonCd = ctx.config().bosses().getLong("bosses.structure_bosses.ship.summon_cooldown_ms", 15000L);
        // Summoning runs even without a player target, and the target passed to minions may be
        // null.
        if (!cd.ready("ship_minions", now, Math.max(6000L, summonCd))) return;

        int cap = ctx.config().bosses().getInt("bosses.structure_bosses.ship.max_minions", 5);
        int alive = ctx.countMinions(boss, "structure_ship", 24.0);
        // Free slots are the cap minus live minions within 24 blocks, never negative. A cap of 5
        // with 4 alive leaves 1 slot, so only 1 of the default 2 is summoned.
        int slots = Math.max(0, cap - alive);
        int summon = Math.min(slots, ctx.config().bosses().getInt("bosses.structure_bosses.ship.summon_count", 2));
        for (int i = 0; i < summon; i++) {
            spawnMinion(ctx, boss, target);
        }
    }

    /**
     * Each spawn can fail quietly when no safe spot is found or the spawn returns null.
     */
    private void spawnMinion(BossContext ctx, LivingEntity boss, LivingEntity target) {
        Location at = ctx.findNearbySafeStand(boss.getLocation(), 6, 3);
        if (at == null) return;
        LivingEntity minion = ctx.spawnMinion(boss, EntityType.SKELETON, at, target, "structure_ship");
        if (minion == null) return;
        // Tagged in addition to the "structure_ship" minion key used by countMinions.
        minion.addScoreboardTag("theosis_structure_minion:ship");
        EntityEquipment eq = minion.getEquipment();
        if (eq == null) return;
        eq.setHelmet(new ItemStack(Material.CHAINMAIL_HELMET));
        eq.setChestplate(new ItemStack(Material.CHAINMAIL_CHESTPLATE));
        eq.setLeggings(new ItemStack(Material.CHAINMAIL_LEGGINGS));
        eq.setBoots(new ItemStack(Material.CHAINMAIL_BOOTS));
        ItemStack sword = new ItemStack(Material.IRON_SWORD);
        ctx.enchant(sword, Enchantment.SHARPNESS, 2);
        eq.setItemInMainHand(sword);
        ctx.noDrops(eq);
    }
}
