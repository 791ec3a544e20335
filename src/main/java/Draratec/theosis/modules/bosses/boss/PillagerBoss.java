/*
 * Runs a pillager boss that rides a ravager. Spawning puts the boss on a new tagged ravager that
 * is linked to it as a summon, with the ravager's health and damage scaled by rarity. Each tick
 * the boss and its mount target a player, skeleton minions are summoned once when the second phase
 * begins, and a crossbow volley is fired with a delayed follow-up when the volley cooldown allows.
 * Scoreboard tags on the boss hold its state between calls: the phase tag stops the skeleton
 * summon from repeating, and the ice tag, added when the mount dies, makes arrow hits freeze and
 * slow the victim.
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
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Ravager;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

public final class PillagerBoss implements BossBehavior {

    /**
     * Marks the ravager so onSummonDeath can tell the mount apart from the boss's other summons.
     */
    private static final String MOUNT_TAG = "theosis_boss_mount:pillager";
    /**
     * Added to the boss when its mount dies. It is read by the volley particles and sounds and by
     * onProjectileDamage.
     */
    private static final String ICE_TAG = "theosis_pillager_ice_arrows";
    /**
     * Set on the boss when the phase-two skeletons are summoned, so they appear only once per
     * boss.
     */
    private static final String PHASE_TAG = "theosis_phase_minions:pillager";

    @Override
    public String id() {
        return "PILLAGER";
    }

    @Override
    public void onSpawn(BossContext ctx, LivingEntity boss, Player target, Rarity rarity) {
        Entity spawned = boss.getWorld().spawnEntity(boss.getLocation(), EntityType.RAVAGER);
        // If the spawned entity is not a Ravager, it is removed and the boss stays on foot with no
        // tagged or linked mount.
        if (!(spawned instanceof Ravager mount)) {
            spawned.remove();
            return;
        }
        mount.addScoreboardTag(MOUNT_TAG);
        ctx.linkSummon(mount, boss);
        // Persistent and not removed when far away, so the mount is not despawned while it is
        // still linked to the boss.
        mount.setPersistent(true);
        mount.setRemoveWhenFarAway(false);

        // Config base plus 8 per rarity ordinal. With the default 58 and an ordinal of 2, this
        // gives 58 + 16 = 74.
        double health = ctx.config().bosses().getDouble("bosses.kits.pillager.ravager_health", 58.0) + rarity.ordinal() * 8.0;
        var maxHealth = mount.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH);
        if (maxHealth != null) {
            // The floor of 30 guards against a low configured value. Health is set after the base
            // value so the mount starts at full health.
            maxHealth.setBaseValue(Math.max(30.0, health));
            mount.setHealth(maxHealth.getValue());
        }

        var damage = mount.getAttribute(TheosisAttributes.GENERIC_ATTACK_DAMAGE);
        if (damage != null) {
            damage.setBaseValue(6.0 + rarity.ordinal());
        }

        var knockback = mount.getAttribute(TheosisAttributes.GENERIC_KNOCKBACK_RESISTANCE);
        if (knockback != null) {
            // Keeps the existing resistance if it is already above 0.75, and only ever raises it.
            knockback.setBaseValue(Math.max(0.75, knockback.getBaseValue()));
        }

        if (target != null) {
            mount.setTarget(target);
        }
        // The boss is seated only after the mount is fully configured.
        mount.addPassenger(boss);

        boss.getWorld().spawnParticle(Particle.CLOUD, boss.getLocation().add(0.0, 0.6, 0.0), 35, 1.0, 0.3, 1.0, 0.03);
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_RAVAGER_ROAR, SoundCategory.HOSTILE, 0.8f, 0.8f);
    }

    @Override
    public void tick(BossContext ctx, LivingEntity boss, Mob mob, LivingEntity target, BossCooldowns cd, long now, Rarity rarity) {
        // Prefers the given target if it is a player. Otherwise it takes the first player within
        // 34 blocks. With neither, the tick does nothing.
        Player player = target instanceof Player p ? p : ctx.nearbyPlayers(boss, 34.0).stream().findFirst().orElse(null);
        if (player == null) return;

        mob.setTarget(player);
        // Retargets the mount too, so the ravager chases the same player the rider is shooting at.
        if (boss.getVehicle() instanceof Mob vehicleMob) {
            vehicleMob.setTarget(player);
        }

        boolean phase2 = ctx.secondPhase(boss);
        // The tag check makes the skeleton summon fire on the first phase-two tick only.
        if (phase2 && !boss.getScoreboardTags().contains(PHASE_TAG)) {
            boss.addScoreboardTag(PHASE_TAG);
            summonSkeletons(ctx, boss, player, rarity);
        }

        // 900 is 30 squared. Beyond 30 blocks, only targeting and the phase check run.
        if (player.getLocation().distanceSquared(boss.getLocation()) > 900.0) return;

        long volleyMs = ctx.config().bosses().getLong("bosses.kits.pillager.volley_cooldown_ms", 9200L);
        // With the default 9200 ms and an ordinal of 3, this gives 9200 − 2400 = 6800 ms, floored
        // at 3000 ms for high ordinals.
        long dynamicCooldown = Math.max(3000L, volleyMs - (long) rarity.ordinal() * 800L);
        if (!cd.ready("pi_suppress", now, dynamicCooldown)) return;

        // Four arrows, plus one from ordinal 2 up, plus one more for MYTHIC. For example, ordinal
        // 2 that is not MYTHIC gives 5.
        int firstVolley = 4 + (rarity.ordinal() >= 2 ? 1 : 0) + (rarity == Rarity.MYTHIC ? 1 : 0);
        // COMMON gets no follow-up. Otherwise the count is 1 + ordinal/2 (integer division),
        // capped at 3. Ordinal 1 gives 1, ordinal 2 gives 2, and ordinal 4 or more gives 3.
        int secondVolley = rarity == Rarity.COMMON ? 0 : Math.min(3, 1 + (rarity.ordinal() / 2));
        double speed = 2.2 + rarity.ordinal() * 0.09;
        // Spread tightens with rarity. Ordinal 2 gives 0.075 − 0.018 = 0.057, and ordinal 4 would
        // give 0.039, which the floor raises to 0.04.
        double spread = Math.max(0.04, 0.075 - rarity.ordinal() * 0.009);
        ctx.shootArrows(boss, player, firstVolley, speed, spread);

        int slowDuration = 20 + rarity.ordinal() * 5;
        player.addPotionEffect(BossUtil.effect(PotionEffectType.SLOWNESS, slowDuration, 0));
        // Weakness applies from RARE up. It lasts 40 from EPIC up, otherwise 25.
        if (rarity.ordinal() >= Rarity.RARE.ordinal()) {
            int weaknessDuration = rarity.ordinal() >= Rarity.EPIC.ordinal() ? 40 : 25;
            player.addPotionEffect(BossUtil.effect(PotionEffectType.WEAKNESS, weaknessDuration, 0));
        }

        Particle volleyParticle = boss.getScoreboardTags().contains(ICE_TAG) ? Particle.SNOWFLAKE : Particle.CRIT;
        boss.getWorld().spawnParticle(volleyParticle, boss.getEyeLocation(), 12 + rarity.ordinal() * 4, 0.18, 0.18, 0.18, 0.02);
        boss.getWorld().playSound(boss.getLocation(), Sound.ITEM_CROSSBOW_SHOOT, SoundCategory.HOSTILE, 1.0f, boss.getScoreboardTags().contains(ICE_TAG) ? 1.15f : 0.85f);

        // Side-steps only when on foot, since a mounted boss moves with the ravager.
        if (boss.getVehicle() == null) {
            ctx.sideStep(boss, player, rarity);
        }

        if (secondVolley > 0) {
            // The delay is 10 minus the ordinal, never below 7. Ordinal 2 gives 8.
            long delay = Math.max(7L, 10L - rarity.ordinal());
            ctx.runLater(boss, () -> {
                // Rechecks both entities because either may die, unload or move during the delay.
                if (!boss.isValid() || boss.isDead() || !player.isValid() || player.isDead()) return;
                // distanceSquared on the next line throws if the two locations are in different
                // worlds, so this check must come first.
                if (!player.getWorld().equals(boss.getWorld())) return;
                // 1024 is 32 squared, slightly looser than the 30-block gate for the first volley.
                // The follow-up is slightly faster and tighter than the first volley.
                if (player.getLocation().distanceSquared(boss.getLocation()) > 1024.0) return;
                ctx.shootArrows(boss, player, secondVolley, speed + 0.08, Math.max(0.025, spread - 0.01));
                boss.getWorld().spawnParticle(boss.getScoreboardTags().contains(ICE_TAG) ? Particle.SNOWFLAKE : Particle.SMOKE,
                        boss.getEyeLocation(), 10, 0.12, 0.12, 0.12, 0.01);
                boss.getWorld().playSound(boss.getLocation(), Sound.ITEM_CROSSBOW_QUICK_CHARGE_3, SoundCategory.HOSTILE, 0.9f, 1.05f);
            }, delay);
        }
    }

    @Override
    public void onProjectileDamage(BossContext ctx, Projectile projectile, LivingEntity victim) {
        // Only hits from living shooters that carry the ice tag are affected. All other
        // projectiles return early.
        if (!(projectile.getShooter() instanceof LivingEntity boss)) return;
        if (!boss.getScoreboardTags().contains(ICE_TAG)) return;

        int freeze = ctx.config().bosses().getInt("bosses.kits.pillager.ice_freeze_ticks", 90);
        // Adds the configured freeze ticks but caps the total at the victim's maximum, so repeated
        // hits cannot overflow it.
        victim.setFreezeTicks(Math.min(victim.getMaxFreezeTicks(), victim.getFreezeTicks() + freeze));
        int slow = ctx.config().bosses().getInt("bosses.kits.pillager.ice_slow_ticks", 55);
        // Amplifier 1 gives Slowness II, stronger than the level-0 slowness that a volley applies.
        victim.addPotionEffect(BossUtil.effect(PotionEffectType.SLOWNESS, slow, 1));

        victim.getWorld().spawnParticle(Particle.SNOWFLAKE, victim.getLocation().add(0.0, 1.0, 0.0), 20, 0.4, 0.6, 0.4, 0.03);
        victim.getWorld().playSound(victim.getLocation(), Sound.BLOCK_GLASS_BREAK, SoundCategory.HOSTILE, 0.55f, 1.45f);
    }

    @Override
    public boolean onSummonDeath(BossContext ctx, LivingEntity boss, LivingEntity summon) {
        // Returns false for any summon other than the mount. It returns true only after handling
        // the mount's death.
        if (!summon.getScoreboardTags().contains(MOUNT_TAG)) return false;

        // Losing the ravager mount switches the boss to ice arrows.
        boss.addScoreboardTag(ICE_TAG);
        boss.addPotionEffect(BossUtil.effect(PotionEffectType.SPEED, 120, 1));
        boss.getWorld().spawnParticle(Particle.SNOWFLAKE, boss.getLocation().add(0.0, 1.0, 0.0), 65, 0.9, 0.8, 0.9, 0.05);
        boss.getWorld().playSound(boss.getLocation(), Sound.BLOCK_GLASS_BREAK, SoundCategory.HOSTILE, 1.0f, 0.65f);
        return true;
    }

    @Override
    public void onDeath(BossContext ctx, LivingEntity boss) {
        // Removes linked summons on the boss's death, which includes the mount if it is still
        // alive.
        ctx.removeLinkedSummons(boss);
    }

    private void summonSkeletons(BossContext ctx, LivingEntity boss, Player target, Rarity rarity) {
        // The configured count is clamped to 1–6. A value of 0 still summons one skeleton, and 10
        // summons six.
        int count = Math.max(1, Math.min(6, ctx.config().bosses().getInt("bosses.kits.pillager.phase2_skeletons", 3)));
        for (int i = 0; i < count; i++) {
            Location spawn = ctx.findNearbySafeStand(boss.getLocation(), 6, 3);
            // A failed spot search or spawn skips that skeleton, so fewer than count may appear.
            if (spawn == null) continue;
            LivingEntity skeleton = ctx.spawnMinion(boss, EntityType.SKELETON, spawn, target, "pillager_skeleton");
            if (skeleton == null) continue;
            EntityEquipment eq = skeleton.getEquipment();
            if (eq != null) {
                ItemStack bow = new ItemStack(Material.BOW);
                // Power level equals the ordinal but is at least 1, so the lowest rarity still
                // gets Power I.
                ctx.enchant(bow, Enchantment.POWER, Math.max(1, rarity.ordinal()));
                eq.setItemInMainHand(bow);
                eq.setHelmet(new ItemStack(Material.LEATHER_HELMET));
                ctx.noDrops(eq);
            }
        }
        boss.getWorld().spawnParticle(Particle.SOUL, boss.getLocation().add(0.0, 1.0, 0.0), 45, 1.2, 0.7, 1.2, 0.03);
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_SKELETON_AMBIENT, SoundCategory.HOSTILE, 1.0f, 0.65f);
    }
}
