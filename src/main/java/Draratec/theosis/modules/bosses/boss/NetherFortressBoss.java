/*
 * Runs one tick of a Nether fortress boss and splits its behaviour by entity type. Every boss is
 * first kept from burning. A wither skeleton fires a fireball volley and applies wither to a
 * player within 34 blocks, then summons skeleton minions. A magma cube leaps at a player within 18
 * blocks, sends out a fire pulse around itself, then summons piglin minions. Every attack and
 * summon is gated by a string key in the shared cooldown tracker. Both summon paths count the same
 * minion group against the same configured cap. Other entity types only get the fire protection.
 */
package draratec.theosis.modules.bosses.boss;

import draratec.theosis.core.Rarity;
import draratec.theosis.modules.bosses.BossUtil;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Piglin;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class NetherFortressBoss implements BossBehavior {
    @Override
    public String id() { return "STRUCTURE_NETHER_FOR"; }

    @Override
    public void tick(BossContext ctx, LivingEntity e, Mob mob, LivingEntity target, BossCooldowns cd, long now, Rarity tier) {
        // Burning is cleared and a 120-tick fire resistance is re-applied on every tick, so the
        // effect stays refreshed for as long as the boss keeps being ticked.
        e.setFireTicks(0);
        e.addPotionEffect(BossUtil.effect(PotionEffectType.FIRE_RESISTANCE, 120, 0));
        if (e.getType() == EntityType.WITHER_SKELETON) {
            witherFortress(ctx, e, target, cd, now, tier);
        } else if (e.getType() == EntityType.MAGMA_CUBE) {
            magmaFortress(ctx, e, target, cd, now, tier);
        }
    }

    private void witherFortress(BossContext ctx, LivingEntity e, LivingEntity target, BossCooldowns cd, long now, Rarity tier) {
        // The squared distance is compared with 34*34 = 1156, which avoids a square root. A target
        // that is not a player skips the volley, but the skeleton summon below still runs.
        if (target instanceof Player player && player.getLocation().distanceSquared(e.getLocation()) <= 34 * 34) {
            String key = "nether_for_fireballs";
            long cooldown = ctx.config().bosses().getLong("bosses.structure_bosses.nether_for.fireball_cooldown_ms", 6500L);
            // The configured cooldown is floored at 3000 ms, so a config value of 1000 still waits
            // 3000 ms.
            if (cd.ready(key, now, Math.max(3000L, cooldown))) {
                // EPIC tier passes 5 and 1.45 where every other tier passes 3 and 1.25. The last
                // argument is fixed.
                ctx.shootNetherFireballs(e, player, tier == Rarity.EPIC ? 5 : 3, tier == Rarity.EPIC ? 1.45D : 1.25D, 0.09D);
                player.addPotionEffect(BossUtil.effect(PotionEffectType.WITHER, 60, 0));
                e.getWorld().playSound(e.getLocation(), Sound.ENTITY_WITHER_SHOOT, SoundCategory.HOSTILE, 0.95f, 0.8f);
            }
        }
        summonSkeletons(ctx, e, target, cd, now);
    }

    private void magmaFortress(BossContext ctx, LivingEntity e, LivingEntity target, BossCooldowns cd, long now, Rarity tier) {
        if (target instanceof Player player && player.getLocation().distanceSquared(e.getLocation()) <= 18 * 18) {
            String key = "nether_for_magma_leap";
            long cooldown = ctx.config().bosses().getLong("bosses.structure_bosses.nether_for.magma_leap_cooldown_ms", 5200L);
            // The leap cooldown is floored at 2200 ms, whatever the config holds.
            if (cd.ready(key, now, Math.max(2200L, cooldown))) {
                Vector direction = player.getLocation().toVector().subtract(e.getLocation().toVector());
                // When the boss and the player share almost the same position, the direction is
                // skipped rather than normalized, because normalizing would divide by a near-zero
                // length.
                if (direction.lengthSquared() > 0.0001D) {
                    // Normalizing first and then scaling caps the leap at 1.15 (EPIC) or 0.95.
                    // Setting Y afterwards replaces the vertical part with a fixed 0.75 or 0.62.
                    // The result is added to the current velocity, not swapped in for it.
                    direction.normalize().multiply(tier == Rarity.EPIC ? 1.15D : 0.95D).setY(tier == Rarity.EPIC ? 0.75D : 0.62D);
                    e.setVelocity(e.getVelocity().add(direction));
                    // Taking the max keeps a longer burn that is already running instead of
                    // cutting it down to 60 ticks.
                    player.setFireTicks(Math.max(player.getFireTicks(), 60));
                    player.addPotionEffect(BossUtil.effect(PotionEffectType.SLOWNESS, 40, 0));
                }
            }
        }
        String pulse = "nether_for_magma_pulse";
        // The pulse needs no target in range. It fires every 5500 ms on EPIC and every 7000 ms
        // otherwise, and hits every player within 5.5 or 4.5 blocks.
        if (cd.ready(pulse, now, tier == Rarity.EPIC ? 5500L : 7000L)) {
            for (Player player : ctx.nearbyPlayers(e, tier == Rarity.EPIC ? 5.5D : 4.5D)) {
                player.setFireTicks(Math.max(player.getFireTicks(), 80));
                player.damage(tier == Rarity.EPIC ? 5.0D : 3.5D, e);
            }
            e.getWorld().spawnParticle(Particle.FLAME, e.getLocation().add(0, 0.6, 0), 48, 1.4, 0.25, 1.4, 0.04);
        }
        summonPiglins(ctx, e, target, cd, now);
    }

    private void summonSkeletons(BossContext ctx, LivingEntity e, LivingEntity target, BossCooldowns cd, long now) {
        long cooldown = ctx.config().bosses().getLong("bosses.structure_bosses.nether_for.summon_cooldown_ms", 15000L);
        if (!cd.ready("nether_for_skeletons", now, Math.max(7000L, cooldown))) return;
        int max = ctx.config().bosses().getInt("bosses.structure_bosses.nether_for.max_minions", 6);
        // The count of free slots is clamped at zero. For example, with a max of 6 and 4 existing
        // minions in the group within 28 blocks, room is 2 and min(2, 3) spawns 2. With 8
        // existing, room is 0 and nothing spawns.
        int room = Math.max(0, max - ctx.countMinions(e, "structure_nether", 28.0D));
        int count = Math.min(room, ctx.config().bosses().getInt("bosses.structure_bosses.nether_for.summon_count", 3));
        for (int i = 0; i < count; i++) {
            // A stand is searched for separately on each pass. A null result skips that minion, so
            // fewer than count may appear.
            Location stand = ctx.findNearbySafeStand(e.getLocation(), 8, 4);
            if (stand != null) spawnNetherMinion(ctx, e, target, stand, true);
        }
    }

    /**
     * The config keys are the same as for skeletons, but the cooldown key is different, so the two
     * summon timers run on their own while sharing one minion cap.
     */
    private void summonPiglins(BossContext ctx, LivingEntity e, LivingEntity target, BossCooldowns cd, long now) {
        long cooldown = ctx.config().bosses().getLong("bosses.structure_bosses.nether_for.summon_cooldown_ms", 15000L);
        if (!cd.ready("nether_for_piglins", now, Math.max(7000L, cooldown))) return;
        int max = ctx.config().bosses().getInt("bosses.structure_bosses.nether_for.max_minions", 6);
        int room = Math.max(0, max - ctx.countMinions(e, "structure_nether", 28.0D));
        int count = Math.min(room, ctx.config().bosses().getInt("bosses.structure_bosses.nether_for.summon_count", 3));
        for (int i = 0; i < count; i++) {
            Location stand = ctx.findNearbySafeStand(e.getLocation(), 8, 4);
            if (stand != null) spawnNetherMinion(ctx, e, target, stand, false);
        }
    }

    private void spawnNetherMinion(BossContext ctx, LivingEntity e, LivingEntity target, Location location, boolean skeleton) {
        EntityType type = skeleton ? EntityType.SKELETON : EntityType.PIGLIN;
        LivingEntity minion = ctx.spawnMinion(e, type, location, target, "structure_nether");
        // When spawnMinion returns null, the tag, the effect and the equipment are all skipped.
        if (minion == null) return;
        minion.addScoreboardTag("theosis_structure_minion:nether_for");
        // A 199980-tick duration keeps the fire resistance running for a very long time.
        minion.addPotionEffect(BossUtil.effect(PotionEffectType.FIRE_RESISTANCE, 199980, 0));
        EntityEquipment eq = minion.getEquipment();
        if (eq == null) return;
        if (skeleton) {
            eq.setHelmet(new ItemStack(Material.GOLDEN_HELMET));
            eq.setChestplate(new ItemStack(Material.GOLDEN_CHESTPLATE));
            ItemStack sword = new ItemStack(Material.GOLDEN_SWORD);
            ctx.enchant(sword, Enchantment.SHARPNESS, 2);
            ctx.enchant(sword, Enchantment.FIRE_ASPECT, 1);
            eq.setItemInMainHand(sword);
        } else {
            // setImmuneToZombification stops the piglin from turning into a zombified piglin
            // outside the Nether.
            if (minion instanceof Piglin piglin) {
                piglin.setAdult();
                piglin.setImmuneToZombification(true);
            }
            ItemStack axe = new ItemStack(Material.GOLDEN_AXE);
            ctx.enchant(axe, Enchantment.SHARPNESS, 2);
            eq.setItemInMainHand(axe);
            eq.setHelmet(new ItemStack(Material.GOLDEN_HELMET));
        }
        // noDrops runs last, after every item above has been set on the equipment.
        ctx.noDrops(eq);
    }
}
