/*
 * Drives a phantom boss. On spawn it resizes the phantom by tier and teleports it into open air.
 * Each tick it shows particles and picks a player, either the target or the first player nearby.
 * The first tick in the second phase summons shadow phantoms, and later ticks retarget them. The
 * boss fires snowball orbs tagged with ORB_EFFECT, which onProjectileDamage turns into nausea and
 * blindness. It also starts a dive: an upward launch, then diveStep re-schedules itself every 2
 * ticks until the boss is close or out of steps, and then diveImpact fires. The diving set stops
 * dives from overlapping and is cleared on impact, on abort or on death.
 */
package draratec.theosis.modules.bosses.boss;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.core.Rarity;
import draratec.theosis.modules.bosses.BossUtil;
import draratec.theosis.util.TheosisAttributes;
import draratec.theosis.util.TheosisTeleport;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class PhantomBoss implements BossBehavior {
    /**
     * Stored as a scoreboard tag on the boss itself, so the once-per-boss summon survives from
     * tick to tick.
     */
    private static final String PHASE_TAG = "theosis_phantom_minions";
    private static final String ORB_EFFECT = "PHANTOM_ORB";
    /**
     * Holds the UUIDs of bosses that are mid-dive. The set belongs to this behaviour instance and
     * is shared by every boss handled through it.
     */
    private final Set<UUID> diving = ConcurrentHashMap.newKeySet();

    @Override
    public String id() { return "PHANTOM"; }

    @Override
    public void onSpawn(BossContext ctx, LivingEntity e, Player spawner, Rarity tier) {
        if (e instanceof Phantom ph) {
            int base = ctx.config().bosses().getInt("bosses.kits.phantom.size", 10);
            // The size is base + ordinal/2, clamped to 4..12. For example, base 10 with ordinal 5
            // gives 12, and ordinal 7 gives 13, which clamps to 12.
            ph.setSize(Math.max(4, Math.min(12, base + (tier.ordinal() / 2))));
        }
        // When no open-air spot is found, the boss stays where it spawned.
        Location air = ctx.findOpenAir(e.getLocation(), 9, 12, 2, 3);
        if (air != null) TheosisTeleport.teleport(e, air);
    }

    @Override
    public void tick(BossContext ctx, LivingEntity e, Mob mob, LivingEntity target, BossCooldowns cd, long now, Rarity tier) {
        // A non-player target falls back to the first player within 38 blocks. The result can be
        // null.
        Player player = target instanceof Player p ? p
                : ctx.nearbyPlayers(e, 38.0D).stream().findFirst().orElse(null);

        e.getWorld().spawnParticle(
                Particle.SCULK_CHARGE_POP,
                e.getLocation().clone().add(0, 0.4, 0),
                7, 0.9, 0.30, 0.9, 0.02
        );
        e.getWorld().spawnParticle(
                Particle.PORTAL,
                e.getLocation().clone().add(0, 0.4, 0),
                10, 1.0, 0.35, 1.0, 0.06
        );

        // The particles above are still shown when no player is found.
        if (player == null) return;

        // Because of the tag check, the summon happens only once per boss. On that tick the
        // existing shadows are not retargeted. On every later tick, shadows within 48 blocks are
        // pointed at the current player.
        if (ctx.secondPhase(e) && !e.getScoreboardTags().contains(PHASE_TAG)) {
            e.addScoreboardTag(PHASE_TAG);
            summonMiniPhantoms(ctx, e, player);
        } else {
            ctx.retargetMinions(e, "phantom_shadow", player, 48.0D);
        }

        long orbCooldown = ctx.config().bosses().getLong("bosses.kits.phantom.orb_cooldown_ms", 8500L);
        if (cd.ready("phantom_orbs", now, orbCooldown)) {
            // The orb count is clamped to 1..5 whatever the config says.
            int count = Math.max(1, Math.min(5, ctx.config().bosses().getInt("bosses.kits.phantom.orb_count", 3)));
            Vector base = player.getEyeLocation().toVector().subtract(e.getEyeLocation().toVector());
            // This returns from tick altogether, so the dive check is also skipped on that tick.
            if (base.lengthSquared() < 0.0001D) return;
            base.normalize();

            for (int i = 0; i < count; i++) {
                Snowball orb = e.launchProjectile(Snowball.class);
                // Each orb takes the shared aim, adds a random jitter of scale 0.10, is
                // renormalized and flies at speed 1.1.
                orb.setVelocity(base.clone().add(ctx.randomVector(0.10D)).normalize().multiply(1.1D));
                // onProjectileDamage reads this tag back to recognise the orb.
                ctx.setArrowEffect(orb, ORB_EFFECT);
            }

            e.getWorld().spawnParticle(
                    Particle.SCULK_SOUL,
                    e.getEyeLocation(),
                    22, 0.6, 0.40, 0.6, 0.03
            );
            e.getWorld().playSound(
                    e.getLocation(),
                    Sound.ENTITY_WARDEN_SONIC_CHARGE,
                    SoundCategory.HOSTILE,
                    0.7f, 1.35f
            );
        }

        // An ongoing dive blocks a new one.
        if (diving.contains(e.getUniqueId())) return;

        long diveCooldown = ctx.config().bosses().getLong("bosses.kits.phantom.dive_cooldown_ms", 12000L);
        if (!cd.ready("phantom_dive", now, diveCooldown)) return;

        // The UUID is added before scheduling so that later ticks return at the check above. It is
        // removed by diveStep's abort, by diveImpact or by onDeath.
        diving.add(e.getUniqueId());
        e.addPotionEffect(BossUtil.effect(PotionEffectType.INVISIBILITY, 20, 0));
        e.setVelocity(new Vector(0, 1.15D, 0));
        e.getWorld().playSound(
                e.getLocation(),
                Sound.ENTITY_PHANTOM_SWOOP,
                SoundCategory.HOSTILE,
                1.0f, 0.55f
        );

        // The chain starts with 24 steps. Each step counts down by one, so the 25th call, with 0
        // left, lands the impact even if the player is never reached.
        ctx.runLater(e, () -> diveStep(ctx, e, player, 24, tier), 20L);
    }

    @Override
    public void onProjectileDamage(BossContext ctx, Projectile projectile, LivingEntity victim) {
        // Calling equalsIgnoreCase on the constant means a null effect from the projectile just
        // compares false.
        if (!ORB_EFFECT.equalsIgnoreCase(ctx.arrowEffect(projectile))) return;

        victim.addPotionEffect(BossUtil.effect(PotionEffectType.NAUSEA, 80, 0));
        victim.addPotionEffect(BossUtil.effect(PotionEffectType.BLINDNESS, 45, 0));
        victim.getWorld().spawnParticle(
                Particle.SCULK_SOUL,
                victim.getLocation().add(0, 1, 0),
                18, 0.45, 0.60, 0.45, 0.03
        );
    }

    @Override
    public void onDeath(BossContext ctx, LivingEntity e) {
        // Clearing the UUID here keeps a dead boss from staying in the shared set.
        diving.remove(e.getUniqueId());
        ctx.removeLinkedSummons(e);
    }

    private void diveStep(BossContext ctx, LivingEntity e, Player target, int remainingTicks, Rarity tier) {
        // An aborted dive clears its flag without an impact, so a later tick can start a fresh
        // dive.
        if (!e.isValid() || e.isDead() || !target.isValid() || target.isDead() || !ctx.canAffect(target)) {
            diving.remove(e.getUniqueId());
            return;
        }

        double dist = e.getLocation().distanceSquared(target.getLocation());
        // The squared distance is compared with 2.8² = 7.84, which counts as contact.
        if (dist <= 2.8D * 2.8D || remainingTicks <= 0) {
            diveImpact(ctx, e, tier);
            return;
        }

        // The boss aims 0.40 above the target's feet.
        Vector dir = target.getLocation().clone().add(0, 0.40D, 0)
                .toVector()
                .subtract(e.getLocation().toVector());

        if (dir.lengthSquared() > 0.0001D) {
            // The velocity is replaced, not added, so each step steers straight at the target's
            // current position at speed 1.65.
            e.setVelocity(dir.normalize().multiply(1.65D));
        }

        e.getWorld().spawnParticle(
                Particle.PORTAL,
                e.getLocation(),
                14, 0.7, 0.2, 0.7, 0.05
        );

        // The player captured when the dive started stays the dive target, even if the boss's
        // target changes.
        ctx.runLater(e, () -> diveStep(ctx, e, target, remainingTicks - 1, tier), 2L);
    }

    private void diveImpact(BossContext ctx, LivingEntity e, Rarity tier) {
        diving.remove(e.getUniqueId());
        double radius = ctx.config().bosses().getDouble("bosses.kits.phantom.dive_radius", 5.0D);
        // The damage is the config base plus 0.5 per tier ordinal. For example, 5.0 with ordinal 4
        // gives 7.0.
        double damage = ctx.config().bosses().getDouble("bosses.kits.phantom.dive_damage", 5.0D) +
                tier.ordinal() * 0.5D;

        for (Player player : ctx.nearbyPlayers(e, radius)) {
            player.damage(damage, e);
            Vector knock = player.getLocation().toVector()
                    .subtract(e.getLocation().toVector())
                    .setY(0);
            // A player directly above or below has a zero horizontal vector, which is left
            // unnormalized, so only the lift is applied.
            if (knock.lengthSquared() > 0.0001D) {
                knock.normalize().multiply(0.75D);
            }
            // Y is set after scaling, so the lift is always 0.65 whatever the horizontal distance.
            knock.setY(0.65D);
            player.setVelocity(player.getVelocity().add(knock));
        }

        e.getWorld().spawnParticle(
                Particle.SONIC_BOOM,
                e.getLocation(),
                2, 0.50, 0.20, 0.50, 0.00
        );
        e.getWorld().spawnParticle(
                Particle.SCULK_CHARGE_POP,
                e.getLocation(),
                36, 1.8, 0.35, 1.8, 0.04
        );
        e.setVelocity(new Vector(0, 1.25D, 0));
    }

    private void summonMiniPhantoms(BossContext ctx, LivingEntity e, Player target) {
        // The minion count is clamped to 1..5.
        int count = Math.max(1, Math.min(5, ctx.config().bosses().getInt("bosses.kits.phantom.minion_count", 3)));
        for (int i = 0; i < count; i++) {
            // Each shadow spawns at a random offset within ±3 on X and Z and from -1 to 2 on Y.
            Location spawn = e.getLocation().clone().add(
                    ctx.random().nextDouble(-3.0D, 3.0D),
                    ctx.random().nextDouble(-1.0D, 2.0D),
                    ctx.random().nextDouble(-3.0D, 3.0D)
            );
            LivingEntity minion = ctx.spawnMinion(e, EntityType.PHANTOM, spawn, target, "phantom_shadow");
            // The instanceof check also skips a null result from spawnMinion.
            if (minion instanceof Phantom ph) {
                ph.setSize(1);
                ph.addPotionEffect(BossUtil.effect(PotionEffectType.SPEED, 1800, 2));
                AttributeInstance mh = ph.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH);
                if (mh != null) {
                    // The health is set after the base value so the shadow starts at its full 8.
                    mh.setBaseValue(8.0D);
                    ph.setHealth(8.0D);
                }
                // The shadow is linked to the boss, the same boss that onDeath later passes to
                // removeLinkedSummons.
                ctx.linkSummon(ph, e);
            }
        }

        e.getWorld().playSound(
                e.getLocation(),
                Sound.ENTITY_PHANTOM_AMBIENT,
                SoundCategory.HOSTILE,
                1.0f, 0.6f
        );
    }
}
