/*
 * Gives a short Speed and Regeneration burst when a player wearing leggings with the second_wind
 * perk takes a hit. The perk fires only if the health estimated after that hit falls to or below a
 * configured fraction of max health. onDamage checks game mode, world rules, the enable flag, the
 * leggings and the threshold in order, then a per-player cooldown held in nextUseMs, before
 * applying both effects through TheosisEffectGuard and playing feedback. close() clears the
 * cooldowns and unregisters this listener's handlers.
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
import draratec.theosis.util.TheosisAttributes;
import draratec.theosis.util.TheosisEffectGuard;

import org.bukkit.GameMode;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * theosis:second_wind
 *
 * Leggings perk:
 * - When an owner takes damage and would drop to <= X% of max HP,
 *   grant short Speed + Regeneration.
 *
 * It is a defensive "burst" without cheating death.
 */
public final class SecondWindRuntimeListener implements Listener, AutoCloseable {

    private static final String SOURCE_ID = "theosis:second_wind";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Maps a player's UUID to the epoch millisecond before which the perk cannot fire again. A
     * missing entry reads as 0, so the time check never blocks a player's first trigger.
     */
    private final Map<UUID, Long> nextUseMs = new ConcurrentHashMap<>();

    public SecondWindRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * MONITOR priority with ignoreCancelled means the handler sees the damage as other listeners
     * left it and skips cancelled hits; it reads the event but never changes it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (!canUse(p) || isWorldDisabled(p)) return;
        if (!config.perks().getBoolean("perks.registry.theosis:second_wind.enabled", true)) return;

        ItemStack legs = p.getInventory().getLeggings();
        if (!hasPerk(legs)) return;

        if (p.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH) == null) return;
        double max = p.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH).getValue();

        // Estimate post-damage health.
        double final_ = e.getFinalDamage();
        // Floored at 0 so a lethal hit still compares cleanly, e.g. health 8 and final damage 12
        // gives 0.
        double after = Math.max(0.0, p.getHealth() - final_);

        double thresholdPct = clamp01(config.perks().getDouble(
                "perks.registry.theosis:second_wind.settings.trigger_health_pct", 0.25));
        // Example: max 20 and pct 0.25 give a threshold of 5. Health 12 hit for 8 leaves 4 and
        // triggers; hit for 6 it leaves 6 and does not. A pct of 0 only triggers when after
        // reaches 0, and a pct of 1 triggers on any hit.
        double threshold = max * thresholdPct;
        if (after > threshold) return;

        long now = System.currentTimeMillis();
        long next = nextUseMs.getOrDefault(p.getUniqueId(), 0L);
        // The cooldown is checked only after the threshold passes, so ordinary hits never use it
        // up.
        if (now < next) return;

        // A configured cooldown below one second is raised to 1000 ms; the stamp is written before
        // any effect is applied.
        long cd = Math.max(1_000L, config.perks().getLong("perks.registry.theosis:second_wind.settings.cooldown_ms", 90_000L));
        nextUseMs.put(p.getUniqueId(), now + cd);

        // Durations are in ticks and floored at 20, one second at the normal tick rate; an
        // amplifier of 0 is effect level I.
        int speedTicks = Math.max(20, config.perks().getInt("perks.registry.theosis:second_wind.settings.speed_ticks", 60));
        int regenTicks = Math.max(20, config.perks().getInt("perks.registry.theosis:second_wind.settings.regen_ticks", 60));
        int speedAmp = Math.max(0, config.perks().getInt("perks.registry.theosis:second_wind.settings.speed_amp", 0));
        int regenAmp = Math.max(0, config.perks().getInt("perks.registry.theosis:second_wind.settings.regen_amp", 0));

        // The PotionEffect flags are ambient true, particles false and icon true.
        TheosisEffectGuard.applyPotion(perksModule.plugin(), p,
                PotionEffectType.SPEED,
                new PotionEffect(PotionEffectType.SPEED, speedTicks, speedAmp, true, false, true),
                SOURCE_ID,
                true);
        TheosisEffectGuard.applyPotion(perksModule.plugin(), p,
                PotionEffectType.REGENERATION,
                new PotionEffect(PotionEffectType.REGENERATION, regenTicks, regenAmp, true, false, true),
                SOURCE_ID,
                true);

        // FX (lightweight)
        try {
            // Spawns particles one block above the player's feet; any Throwable from this call is
            // swallowed so the sound below still plays.
            p.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, p.getLocation().add(0, 1.0, 0), 10, 0.25, 0.35, 0.25, 0.02);
        } catch (Throwable ignored2) {
        }
        p.getWorld().playSound(p.getLocation(), Sound.ITEM_TOTEM_USE, 0.35f, 1.35f);
    }

    /**
     * Returns false for a missing or air item; otherwise matches the perk id ignoring case and
     * skips null entries or null ids.
     */
    private boolean hasPerk(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null) return false;
        for (PerkInstance pi : perks) {
            if (pi == null || pi.perkId() == null) continue;
            if (SOURCE_ID.equalsIgnoreCase(pi.perkId())) return true;
        }
        return false;
    }

    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * A world counts as disabled if the config service flags it, if the global list contains its
     * exact name, or if the per-perk blacklist matches it ignoring case.
     */
    private boolean isWorldDisabled(Player p) {
        String world = p.getWorld().getName();
        if (config.isPerkWorldDisabled(world)) return true;
        if (config.perks().getStringList("perks.disabled_worlds").contains(world)) return true;
        return config.perks().getStringList("perks.registry.theosis:second_wind.worlds_blacklist").stream()
                .anyMatch(w -> w != null && w.equalsIgnoreCase(world));
    }

    private static double clamp01(double v) {
        if (v < 0.0) return 0.0;
        if (v > 1.0) return 1.0;
        return v;
    }

    @Override
    public void close() {
        // Dropping the cooldowns means a listener registered again starts with every player ready.
        nextUseMs.clear();
        HandlerList.unregisterAll(this);
    }
}
