/*
 * On each damage event, a survival or adventure player must be actively blocking with a Last Stand
 * shield in the offhand. The handler then checks a per-player cooldown and two triggers: health
 * left after the hit at or below a hearts threshold, or the hit itself at or above one. On a proc
 * it records the time and cuts the event's base damage by a level-based fraction. It also grants
 * Resistance and Absorption, plays effects and wears the shield extra. close() clears the cooldown
 * map and unregisters the listener.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Last Stand (Offhand Shield):
 * When the shield is held in the offhand and the player completes a block
 * (i.e., blocks incoming damage while using the shield), if the shield has Last Stand,
 * the player gains temporary Resistance and Absorption.
 *
 * Additionally: each proc applies a small extra durability loss to the shield.
 *
 * Trigger conditions (tunable in the perks config):
 * - Player health after hit is at or below a threshold (in hearts)
 * - OR incoming final damage is at or above a threshold (in hearts)
 */
public final class LastStandRuntimeListener implements Listener, AutoCloseable {

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Wall-clock time of each player's last proc; entries are removed only by close().
     */
    private final Map<UUID, Long> lastProc = new ConcurrentHashMap<>();

    public LastStandRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * HIGHEST with ignoreCancelled, so it sees damage already adjusted by most handlers and skips
     * cancelled hits.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (!canUse(p)) return;
        if (isWorldDisabled(p)) return;
        if (!config.perks().getBoolean("perks.registry.theosis:last_stand.enabled", true)) return;

        ItemStack shield = p.getInventory().getItemInOffHand();
        if (shield == null || shield.getType() != Material.SHIELD) return;

        // Only proc while the player is actively blocking.
        if (!p.isBlocking()) return;

        int level = getPerkLevel(shield);
        if (level <= 0) return;

        String base = "perks.registry.theosis:last_stand.settings.";
        // Clamped to at least 100 ticks and converted at 50 ms per tick: the default 500 ticks is
        // 25000 ms, measured by the system clock.
        long cooldownTicks = Math.max(100L, config.perks().getLong(base + "cooldown_ticks", 500L));
        long cooldownMs = cooldownTicks * 50L;

        long now = System.currentTimeMillis();
        // A player with no entry gets 0, so their first qualifying hit always passes the cooldown.
        long last = lastProc.getOrDefault(p.getUniqueId(), 0L);
        if (now - last < cooldownMs) return;

        double finalDamage = Math.max(0.0, e.getFinalDamage());
        // Uses final damage (after armor and blocking) to predict the health left.
        double hpAfter = p.getHealth() - finalDamage;

        double hpThresholdHearts = Math.max(1, config.perks().getDouble(base + "trigger_if_health_after_at_or_below_hearts", 4.0));
        // Hearts are converted to health points by doubling. With the default 4 hearts (8 points),
        // a player at 14 health taking 7 final damage ends at 7, so the low-health trigger fires.
        // The big-hit trigger does not, since 7 is under 8.
        double hpThreshold = hpThresholdHearts * 2.0;

        // Floored at half a heart, so every hit of at least 1 point can qualify if set that low.
        double minHitHearts = Math.max(0.5, config.perks().getDouble(base + "trigger_if_hit_damage_at_least_hearts", 4.0));
        double minHitDamage = minHitHearts * 2.0;

        boolean triggerLowHealth = hpAfter <= hpThreshold;
        boolean triggerBigHit = finalDamage >= minHitDamage;

        // The cooldown starts only when a trigger fires; hits that do not qualify leave it
        // untouched.
        if (!triggerLowHealth && !triggerBigHit) return;

        // Consume cooldown first (prevents rapid re-proc).
        lastProc.put(p.getUniqueId(), now);

        // Extra mitigation by level.
        double mitigationL1 = clamp01(config.perks().getDouble(base + "mitigation_by_level.1", 0.35));
        double mitigationL2 = clamp01(config.perks().getDouble(base + "mitigation_by_level.2", 0.50));
        // Level is already capped at 2 by getPerkLevel, and clamp01 keeps the cut between none and
        // all of the damage.
        double mitigation = (level >= 2) ? mitigationL2 : mitigationL1;

        // The base damage is scaled and the armor and blocking modifiers follow it, so 10 final
        // damage at level 1 (0.35) becomes about 6.5.
        double newDamage = Math.max(0.0, e.getDamage() * (1.0 - mitigation));
        e.setDamage(newDamage);

        // Buffs
        int resistTicksL1 = Math.max(20, config.perks().getInt(base + "resistance_ticks_by_level.1", 40));
        // Durations are floored at 20 ticks (one second); amplifiers are floored at 0, which is
        // effect level I.
        int resistTicksL2 = Math.max(20, config.perks().getInt(base + "resistance_ticks_by_level.2", 60));
        int absorbTicksL1 = Math.max(20, config.perks().getInt(base + "absorption_ticks_by_level.1", 40));
        int absorbTicksL2 = Math.max(20, config.perks().getInt(base + "absorption_ticks_by_level.2", 60));

        int resistAmpL1 = Math.max(0, config.perks().getInt(base + "resistance_amp_by_level.1", 0));
        int resistAmpL2 = Math.max(0, config.perks().getInt(base + "resistance_amp_by_level.2", 0));
        int absorbAmpL1 = Math.max(0, config.perks().getInt(base + "absorption_amp_by_level.1", 0));
        int absorbAmpL2 = Math.max(0, config.perks().getInt(base + "absorption_amp_by_level.2", 0));

        int resistTicks = (level >= 2) ? resistTicksL2 : resistTicksL1;
        int absorbTicks = (level >= 2) ? absorbTicksL2 : absorbTicksL1;
        int resistAmp = (level >= 2) ? resistAmpL2 : resistAmpL1;
        int absorbAmp = (level >= 2) ? absorbAmpL2 : absorbAmpL1;

        // Each effect sits in its own try, so a failure adding Resistance does not skip
        // Absorption.
        try {
            // Flags make the effect ambient, hide its particles and keep its icon shown.
            p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, resistTicks, resistAmp, true, false, true));
        } catch (Throwable ignored) {
        }
        try {
            p.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, absorbTicks, absorbAmp, true, false, true));
        } catch (Throwable ignored) {
        }

        // Effects play one block above the feet, around the player's body.
        Location fx = p.getLocation().add(0, 1.0, 0);
        p.getWorld().playSound(fx, Sound.ITEM_TOTEM_USE, 0.6f, 1.4f);
        p.getWorld().playSound(fx, Sound.ITEM_SHIELD_BLOCK, 1.0f, 0.9f);
        p.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, fx, 8, 0.25, 0.35, 0.25, 0.01);

        // Extra shield durability loss.
        applyExtraShieldDurabilityLoss(p, shield, base + "durability_cost.");
    }

    /**
     * Uses the first matching entry and forces its level into 1..2, so a level 5 shield acts as
     * level 2. A null or empty perk list gives 0.
     */
    private int getPerkLevel(ItemStack shield) {
        List<PerkInstance> perks = itemService.getPerks(shield);
        if (perks == null || perks.isEmpty()) return 0;

        for (PerkInstance pi : perks) {
            if (pi == null || pi.perkId() == null) continue;
            if ("theosis:last_stand".equalsIgnoreCase(pi.perkId())) {
                try {
                    return Math.max(1, Math.min(2, pi.level()));
                } catch (Throwable ignored) {
                    return 1;
                }
            }
        }
        return 0;
    }

    private void applyExtraShieldDurabilityLoss(Player p, ItemStack shield, String base) {
        // Creative usually ignores durability.
        if (p.getGameMode() == GameMode.CREATIVE) return;
        if (shield == null || shield.getType() != Material.SHIELD) return;

        if (!config.perks().getBoolean(base + "enabled", true)) return;

        double pct = Math.max(0.0, config.perks().getDouble(base + "percent_of_max", 0.02)); // 2% of max durability per proc
        int min = Math.max(1, config.perks().getInt(base + "min_damage", 1));
        // The cap is raised to at least min, so the final clamp never has an upper bound below its
        // lower one.
        int maxExtra = Math.max(min, config.perks().getInt(base + "max_damage_per_proc", 8)); // safety cap

        short maxDur = shield.getType().getMaxDurability();
        if (maxDur <= 0) return;

        // For a max durability of 336 and the default 2%, round(6.72) gives 7, inside the 1..8
        // range, so 7 is added. At 10% it would be 34, capped to 8.
        int extra = (int) Math.round(maxDur * pct);
        extra = Math.max(min, Math.min(extra, maxExtra));

        try {
            // The meta is edited and written back with setItemMeta so the new damage reaches the
            // stack.
            if (!(shield.getItemMeta() instanceof Damageable dm)) return;
            dm.setDamage(dm.getDamage() + extra);
            shield.setItemMeta(dm);
            // If it breaks, remove it from offhand.
            if (dm.getDamage() >= maxDur) {
                // Once damage reaches the maximum the shield is removed outright rather than left
                // at zero durability.
                p.getInventory().setItemInOffHand(null);
                p.getWorld().playSound(p.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.8f, 1.0f);
            }
        } catch (Throwable ignored) {
        }
    }

    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }

    /**
     * Creative and spectator players are excluded.
     */
    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * A per-perk blacklist matched case-insensitively, separate from the shared disabled-world
     * settings.
     */
    private boolean isWorldDisabled(Player p) {
        String world = p.getWorld().getName();
        for (String w : config.perks().getStringList("perks.registry.theosis:last_stand.worlds_blacklist")) {
            if (w != null && w.equalsIgnoreCase(world)) return true;
        }
        return false;
    }

    @Override
    public void close() {
        lastProc.clear();
        // Unregistering stops further damage events from reaching this instance after close().
        HandlerList.unregisterAll(this);
    }
}
