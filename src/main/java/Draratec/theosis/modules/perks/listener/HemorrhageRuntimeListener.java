/*
 * Applies a bleeding damage-over-time effect to living entities hit by arrows. The arrow's level
 * comes from projectile metadata set by tagArrowLevel or, failing that, from the hemorrhage perk
 * on the shooter's main-hand bow or crossbow. onProjectileHit rolls a per-level proc chance from
 * config and merges the hit into a per-entity BleedState in a concurrent map, either adding a
 * stack up to max_stacks or only refreshing the expiry. A repeating global timer started by
 * start() walks that map, drops expired entries and queues damage on each target's own entity
 * scheduler. close() cancels the timer, clears all state and unregisters the listener.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;

/**
 * Hemorrhage (bows): arrows can inflict bleeding stacks.
 */
public final class HemorrhageRuntimeListener implements Listener, AutoCloseable {

    private static final String META_HEMO_LVL = "theosis_hemo_lvl";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    private ScheduledTask tickTask;

    /**
     * Keyed by entity UUID; players are stored with a null mob reference and re-resolved by UUID
     * on each pulse, while other targets keep their entity reference.
     */
    private final Map<UUID, BleedState> active = new ConcurrentHashMap<>();

    public HemorrhageRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    public void start() {
        // The period is floored at 5 ticks, so a configured 2 becomes 5; the default is 20 ticks
        // (one pulse per second).
        long period = Math.max(5L,
                config.perks().getLong("perks.registry.theosis:hemorrhage.settings.tick_period_ticks", 20L));
        tickTask = TheosisScheduler.globalTimer(perksModule.plugin(), this::tickBleeds, period, period);
    }

    public void tagArrowLevel(Projectile projectile, int level) {
        if (projectile == null || level <= 0) return;
        // Non-positive levels leave the arrow untagged; others are clamped to 1..3, so 5 is stored
        // as 3.
        projectile.setMetadata(META_HEMO_LVL, new FixedMetadataValue(perksModule.plugin(), Math.max(1, Math.min(3, level))));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onProjectileHit(ProjectileHitEvent e) {
        Projectile proj = e.getEntity();
        if (!(proj instanceof AbstractArrow)) return;
        if (!(e.getHitEntity() instanceof LivingEntity target)) return;
        if (target.isDead() || isWorldDisabled(target.getWorld())) return;
        if (!config.perks().getBoolean("perks.registry.theosis:hemorrhage.enabled", true)) return;

        // Zero means the arrow has no tag and its shooter is not an eligible player holding a
        // perked bow or crossbow.
        int level = extractHemorrhageLevel(proj);
        if (level <= 0) return;

        String base = "perks.registry.theosis:hemorrhage.settings.";
        double procChance = clamp01(config.perks().getDouble(base + "proc_chance_by_level." + level, defaultProcChance(level)));
        // nextDouble() is in [0,1), so a chance of 0 never procs and 1 always does; at level 2 the
        // default 0.30 procs on about 30% of hits.
        if (ThreadLocalRandom.current().nextDouble() >= procChance) return;

        // Duration is floored at 20 ticks and damage per pulse at 0.1, whatever the config says.
        int durationTicks = Math.max(20, config.perks().getInt(base + "duration_ticks_by_level." + level, defaultDuration(level)));
        double dmgPerPulse = Math.max(0.1, config.perks().getDouble(base + "damage_per_tick_by_level." + level, defaultDamage(level)));
        int maxStacks = Math.max(1, config.perks().getInt(base + "max_stacks", 2));
        boolean refreshInsteadOfStack = config.perks().getBoolean(base + "refresh_instead_of_stack", false);

        UUID id = target.getUniqueId();
        long now = System.currentTimeMillis();
        LivingEntity mob = target instanceof Player ? null : target;
        active.compute(id, (k, v) -> {
            // Earlier state carries over only if it tracks the same entity reference and has not
            // yet expired; otherwise stacks restart from zero.
            boolean ongoing = v != null && v.mob() == mob && v.expiresAtMs() > now;
            int stacks = ongoing ? v.stacks() : 0;
            // An ongoing bleed keeps the stronger of its old and new damage; a fresh one is
            // floored at 0.5, so a configured 0.2 becomes 0.5.
            double damage = ongoing ? Math.max(v.damagePerPulse(), dmgPerPulse) : Math.max(0.5, dmgPerPulse);
            // With maxStacks 2, successive hits give 1, 2, 2; in refresh mode the count stays as
            // it is (at least 1) and only the expiry moves.
            int nextStacks = refreshInsteadOfStack ? Math.max(1, stacks) : Math.min(maxStacks, stacks + 1);
            // Ticks become milliseconds at 50 ms per tick, so 60 ticks gives an expiry 3000 ms
            // from now.
            return new BleedState(mob, nextStacks, damage, now + (durationTicks * 50L));
        });

        World w = target.getWorld();
        try {
            w.spawnParticle(Particle.DAMAGE_INDICATOR, target.getLocation().add(0.0, 1.0, 0.0), 4, 0.25, 0.30, 0.25, 0.01);
        } catch (Throwable ignored) {}
        w.playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.45f, 0.8f);
    }

    private int extractHemorrhageLevel(Projectile proj) {
        // A tagged arrow takes precedence; if reading the tag throws, the code falls through to
        // the shooter's held item.
        if (proj.hasMetadata(META_HEMO_LVL)) {
            try {
                return Math.max(1, Math.min(3, proj.getMetadata(META_HEMO_LVL).get(0).asInt()));
            } catch (Throwable ignored) {}
        }
        if (!(proj.getShooter() instanceof Player p) || !canUse(p) || isWorldDisabled(p.getWorld())) return 0;
        ItemStack main = p.getInventory().getItemInMainHand();
        if (main == null || main.getType().isAir() || !isBowLike(main.getType())) return 0;
        // For untagged arrows, the level comes from whatever the shooter holds when the arrow
        // lands.
        return perkLevel(main, "theosis:hemorrhage", 3);
    }

    private void tickBleeds() {
        if (active.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, BleedState> en : active.entrySet()) {
            UUID entityId = en.getKey();
            BleedState st = en.getValue();

            // remove(key, value) deletes only this exact state, so a newer state written by a
            // concurrent hit survives.
            if (now >= st.expiresAtMs()) {
                active.remove(entityId, st);
                continue;
            }

            // Players are looked up again by UUID; an offline player resolves to null and is
            // skipped, and the entry stays until it expires.
            LivingEntity target = st.mob() == null ? Bukkit.getPlayer(entityId) : st.mob();
            if (target == null) continue;

            // The inner check repeats the identity and expiry tests because a new hit may replace
            // the state before the entity task runs. For mobs, the last argument removes the state
            // if the entity task is retired; players pass null.
            TheosisScheduler.entity(perksModule.plugin(), target, () -> {
                if (active.get(entityId) != st || System.currentTimeMillis() >= st.expiresAtMs()) return;
                if (target.isDead() || !target.isValid()) {
                    // Dead or invalid mobs lose their state here, while a player's entry is kept
                    // until expiry or the death handler.
                    if (st.mob() != null) {
                        active.remove(entityId, st);
                    }
                    return;
                }
                if (isWorldDisabled(target.getWorld())) return;
                try {
                    // Each pulse deals damage per pulse times stacks, e.g. 0.75 × 2 = 1.5 every
                    // period.
                    target.damage(st.damagePerPulse() * st.stacks());
                    target.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, target.getLocation().add(0.0, 0.9, 0.0), 3, 0.2, 0.2, 0.2, 0.01);
                } catch (Throwable ignored) {}
            }, st.mob() == null ? null : () -> active.remove(entityId, st));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        active.remove(event.getEntity().getUniqueId());
    }

    /**
     * Returns the level of the first entry whose id matches ignoring case, clamped to 1..maxCap,
     * so a stored level of 0 still counts as 1; returns 0 when the perk is absent.
     */
    private int perkLevel(ItemStack item, String perkId, int maxCap) {
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null) return 0;
        for (PerkInstance pi : perks) {
            if (pi == null) continue;
            if (!perkId.equalsIgnoreCase(pi.perkId())) continue;
            return Math.max(1, Math.min(maxCap, pi.level()));
        }
        return 0;
    }

    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * The world counts as disabled if any one of three sources lists it: the config service check,
     * the global disabled_worlds list or this perk's blacklist; names are compared ignoring case.
     */
    private boolean isWorldDisabled(World world) {
        return config.isPerkWorldDisabled(world)
                || config.perks().getStringList("perks.disabled_worlds").stream().anyMatch(world.getName()::equalsIgnoreCase)
                || config.perks().getStringList("perks.registry.theosis:hemorrhage.worlds_blacklist").stream().anyMatch(world.getName()::equalsIgnoreCase);
    }

    private boolean isBowLike(Material m) {
        return m == Material.BOW || m == Material.CROSSBOW;
    }

    private double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }

    private double defaultProcChance(int level) {
        // Level 1 and 2 have their own defaults; any other level falls through to the level-3
        // value.
        return switch (level) { case 1 -> 0.20; case 2 -> 0.30; default -> 0.40; };
    }

    private int defaultDuration(int level) {
        return switch (level) { case 1 -> 60; case 2 -> 80; default -> 100; };
    }

    private double defaultDamage(int level) {
        return switch (level) { case 1 -> 0.50; case 2 -> 0.75; default -> 1.00; };
    }

    @Override
    public void close() {
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        // The map is cleared after the timer is cancelled, so no new pulses are queued from the
        // old state.
        active.clear();
        HandlerList.unregisterAll(this);
    }

    /**
     * mob is null for player targets; expiresAtMs is a wall-clock time compared against
     * System.currentTimeMillis().
     */
    private record BleedState(LivingEntity mob, int stacks, double damagePerPulse, long expiresAtMs) {}
}
