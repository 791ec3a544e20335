/*
 * Replaces a creeper's explosion with a melee punch. The constructor reads the config values once
 * into final fields, so a change only applies to instances built afterwards. onSpawn zeroes the
 * blast radius and speeds the creeper up. onTick runs every tickIntervalTicks: it pins the fuse at
 * zero, picks a player target when the creeper has none, and strikes a target within reach and
 * line of sight, subject to a per-creeper cooldown. Damage to players is scaled by a per-tier
 * multiplier chosen by svc.tierOf.
 */
package draratec.theosis.modules.variants.impl;

import java.util.function.Predicate;

import draratec.theosis.modules.variants.Variant;
import draratec.theosis.modules.variants.VariantService;
import draratec.theosis.util.NearbyEntityUtil;
import draratec.theosis.util.TheosisAttributes;

import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.util.Vector;

public final class BruteCreeperVariant implements Variant {
    private final VariantService svc;

    // Separate cooldown key so it doesn't collide with other variants
    private final NamespacedKey CD;
    private final boolean enabled;
    private final double chance;
    private final long tickIntervalTicks;
    private final int targetSearchIntervalTicks;
    private final double reach;
    private final long cooldownMs;
    private final double baseDamage;
    private final double knockbackHorizontal;
    private final double knockbackVertical;
    /**
     * Indexed directly by tier. Slots 1 to 5 are filled from config, with a default of 1.0.
     */
    private final double[] tierDamageMultipliers = new double[6];
    private final Predicate<Player> targetFilter;

    public BruteCreeperVariant(VariantService svc) {
        this.svc = svc;
        this.CD = new NamespacedKey(svc.plugin(), "v_brute_creeper_cd");

        String path = "variants.brute_creeper.";
        this.enabled = svc.cfgBool(path + "enabled", true);
        this.chance = svc.cfgDouble(path + "chance", 0.020);
        // The tick interval is clamped to at least 1 tick.
        this.tickIntervalTicks = Math.max(1L, svc.cfgInt(path + "tick_interval", 5));
        // The search interval is never shorter than the tick interval: with a tick interval of 5
        // and a configured search interval of 3, it becomes 5.
        this.targetSearchIntervalTicks = Math.max((int) tickIntervalTicks,
                svc.cfgInt(path + "target_search_interval", 20));
        this.reach = svc.cfgDouble(path + "reach", 3.45);
        // A negative configured cooldown is clamped to 0.
        this.cooldownMs = Math.max(0L, svc.cfgInt(path + "cooldown_ms", 1500));
        this.baseDamage = svc.cfgDouble(path + "base_damage", 6.0);
        this.knockbackHorizontal = svc.cfgDouble(path + "knockback_h", 0.75);
        this.knockbackVertical = svc.cfgDouble(path + "knockback_y", 0.45);
        // Bound once here so the same filter is reused on every tick.
        this.targetFilter = svc::canAffect;
        for (int tier = 1; tier <= 5; tier++) {
            tierDamageMultipliers[tier] = svc.cfgDouble(path + "tier_damage_multiplier." + tier, 1.0);
        }
    }

    @Override
    public String id() {
        return "brute_creeper";
    }

    @Override
    public EntityType type() {
        return EntityType.CREEPER;
    }

    @Override
    public boolean enabled() {
        return enabled;
    }

    @Override
    public double chance() {
        return chance;
    }

    @Override
    public boolean needsTick() {
        return true;
    }

    @Override
    public long tickIntervalTicks() {
        return tickIntervalTicks;
    }

    @Override
    public void onSpawn(org.bukkit.entity.LivingEntity mob, CreatureSpawnEvent e) {
        if (!(mob instanceof Creeper c)) return;

        // Keep the silhouette, remove the boom.
        try {
            // Each setter sits in its own try block, so if one fails the others still run.
            c.setExplosionRadius(0);
        } catch (Throwable ignored) {}

        // Lengthen the fuse.
        try {
            c.setMaxFuseTicks(200);
        } catch (Throwable ignored) {}

        // Speed up movement
        try {
            AttributeInstance sp = c.getAttribute(TheosisAttributes.GENERIC_MOVEMENT_SPEED);
            // Makes the creeper 25% faster: a base speed of 0.2 becomes 0.25.
            if (sp != null) sp.setBaseValue(sp.getBaseValue() * 1.25);
        } catch (Throwable ignored) {}

        // Tag the creeper
        c.addScoreboardTag("theosis_brute_creeper");
    }

    @Override
    public void onTick(org.bukkit.entity.LivingEntity mob, long nowMs) {
        if (!(mob instanceof Creeper c)) return;

        // Prevent the fuse from ever progressing
        try {
            // Resetting the fuse on every tick keeps it from ever reaching the 200-tick maximum.
            c.setFuseTicks(0);
        } catch (Throwable ignored) {}

        LivingEntity target = c.getTarget();
        // A dead target, or a target in another world, is treated as no target.
        if (target == null || target.isDead() || !target.getWorld().equals(c.getWorld())) {
            // Searches are throttled to a window in each search interval; see
            // shouldSearchForTarget.
            if (!shouldSearchForTarget(c)) return;
            // The first player within 16 blocks that passes svc.canAffect becomes the target.
            Player player = NearbyEntityUtil.firstPlayer(c.getWorld(), c.getLocation(), 16, targetFilter);
            if (player == null) return;
            c.setTarget(player);
            target = player;
        }

        // Melee range gate
        if (c.getLocation().distanceSquared(target.getLocation()) > reach * reach) return;

        // Line of sight check (prevents hit-through-walls)
        if (!c.hasLineOfSight(target)) return;

        // The cooldown is checked only after the range and sight checks have passed.
        if (!svc.cdReady(c, CD, nowMs, cooldownMs)) return;

        // Damage: apply tier multipliers only to players (mobs are raw).
        double dmg = baseDamage;
        if (target instanceof Player pl) {
            // A target that was already set never went through targetFilter, so players are
            // checked again here.
            if (!svc.canAffect(pl)) return;

            int tier = svc.tierOf(pl);
            // For example, a base damage of 6.0 with a tier multiplier of 1.5 gives 9.0.
            dmg *= tierDamageMultipliers[tier];
        }

        target.damage(dmg, c);

        // The push points horizontally away from the creeper, scaled by knockbackHorizontal. The Y
        // component is then replaced by knockbackVertical, and the result is added to the target's
        // current velocity.
        Vector kb = target.getLocation().toVector().subtract(c.getLocation().toVector()).normalize()
                .multiply(knockbackHorizontal)
                .setY(knockbackVertical);
        target.setVelocity(target.getVelocity().add(kb));

        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_STRONG,
                SoundCategory.HOSTILE, 1f, 0.75f);
    }

    private boolean shouldSearchForTarget(Creeper creeper) {
        // Returns true only in the first window ticks of each search interval. With a tick
        // interval of 5 and a search interval of 20, ticksLived mod 20 must be below 5, so one
        // onTick in four searches.
        int window = (int) Math.min(tickIntervalTicks, targetSearchIntervalTicks);
        return Math.floorMod(creeper.getTicksLived(), targetSearchIntervalTicks) < window;
    }
}
