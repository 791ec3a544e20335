/*
 * Every timer period, gives a horse ridden by a survival or adventure player speed and resistance
 * and gives the rider strength, when the horse's saddle or armor carries the war_mount perk and
 * not the pegasus_mount perk. Each effect goes through TheosisEffectGuard under SOURCE_ID, and the
 * affected horses and riders are remembered in two maps. At the start of each tick, clearInactive
 * revisits those entities on their own scheduler and clears the tagged effects from any that no
 * longer qualify. Nothing runs until start is called; close cancels the timer, clears the effects
 * and unregisters the listener.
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
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisEffectGuard;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.inventory.AbstractHorseInventory;
import org.bukkit.inventory.HorseInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class WarMountRuntimeListener implements Listener, AutoCloseable {
    private static final String SOURCE_ID = "theosis:war_mount";
    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    /**
     * Horses and riders that received effects, keyed by UUID; entries leave only through
     * clearInactive, clearTouched or the scheduler's second callbacks.
     */
    private final Map<UUID, AbstractHorse> touchedHorses = new ConcurrentHashMap<>();
    private final Map<UUID, Player> touchedRiders = new ConcurrentHashMap<>();
    private ScheduledTask task;

    public WarMountRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    public void start() {
        // The period is at least 5 ticks and is read only here; later changes to tick_interval
        // alter the effect duration in tick but not the timer period.
        long period = Math.max(5L, config.perks().getLong("perks.registry.theosis:war_mount.settings.tick_interval", 10L));
        task = TheosisScheduler.globalTimer(perksModule.plugin(), this::tick, period, period);
    }

    private void tick() {
        // Disabling the perk in config strips the tagged effects from every remembered entity on
        // the next tick.
        if (!config.perks().getBoolean("perks.registry.theosis:war_mount.enabled", true)) {
            clearTouched();
            return;
        }

        String base = "perks.registry.theosis:war_mount.settings.";
        int tickInterval = Math.max(5, config.perks().getInt(base + "tick_interval", 10));
        // Effects last five ticks longer than the interval so they do not lapse before the next
        // refresh: the default 10 gives 15 ticks.
        int duration = tickInterval + 5;
        // These are potion amplifiers, so 0 means level I; strength defaults to 0.
        int speedLevel = Math.max(0, config.perks().getInt(base + "speed_level", 1));
        int resistanceLevel = Math.max(0, config.perks().getInt(base + "resistance_level", 1));
        int strengthLevel = Math.max(0, config.perks().getInt(base + "strength_level", 0));

        // The cleanup bound is the duration plus 40 ticks, 55 at the defaults.
        clearInactive(duration + 40);

        TheosisScheduler.players(perksModule.plugin(), rider -> {
            if (!canUse(rider) || isWorldDisabled(rider)) return;

            Entity vehicle = rider.getVehicle();
            if (!(vehicle instanceof AbstractHorse horse)) return;
            if (!horseHasPerk(horse, "theosis:war_mount")) return;
            if (horseHasPerk(horse, "theosis:pegasus_mount")) return; // Pegasus has priority.

            // Recorded so that clearInactive can strip the effects once the rider dismounts or the
            // horse loses the perk.
            touchedHorses.put(horse.getUniqueId(), horse);
            touchedRiders.put(rider.getUniqueId(), rider);

            // Effects are ambient, with particles hidden and the icon shown.
            TheosisEffectGuard.applyPotion(perksModule.plugin(), horse, PotionEffectType.SPEED,
                    new PotionEffect(PotionEffectType.SPEED, duration, speedLevel, true, false, true), SOURCE_ID, true);
            TheosisEffectGuard.applyPotion(perksModule.plugin(), horse, PotionEffectType.RESISTANCE,
                    new PotionEffect(PotionEffectType.RESISTANCE, duration, resistanceLevel, true, false, true), SOURCE_ID, true);
            TheosisEffectGuard.applyPotion(perksModule.plugin(), rider, PotionEffectType.STRENGTH,
                    new PotionEffect(PotionEffectType.STRENGTH, duration, strengthLevel, true, false, true), SOURCE_ID, true);
        });
    }

    private void clearInactive(int maxDuration) {
        for (Map.Entry<UUID, AbstractHorse> entry : touchedHorses.entrySet()) {
            UUID id = entry.getKey();
            AbstractHorse horse = entry.getValue();

            // Runs on the horse's own scheduler; the second callback only drops the entry and does
            // not touch effects.
            TheosisScheduler.entity(perksModule.plugin(), horse, () -> {
                // The first Player passenger is taken as the rider, and a horse with none is
                // cleared.
                Player rider = horse.getPassengers().stream()
                        .filter(Player.class::isInstance)
                        .map(Player.class::cast)
                        .findFirst()
                        .orElse(null);

                if (rider == null || !canUse(rider) || isWorldDisabled(rider) || !horseHasPerk(horse, "theosis:war_mount") || horseHasPerk(horse, "theosis:pegasus_mount")) {
                    clearHorseEffects(horse, maxDuration);
                    // Two-argument remove drops the entry only if it still maps to this same horse
                    // object.
                    touchedHorses.remove(id, horse);
                }
            }, () -> touchedHorses.remove(id, horse));
        }

        for (Map.Entry<UUID, Player> entry : touchedRiders.entrySet()) {
            UUID id = entry.getKey();
            Player rider = entry.getValue();

            TheosisScheduler.entity(perksModule.plugin(), rider, () -> {
                Entity vehicle = rider.getVehicle();

                // The rider is cleared if dismounted, riding something that is not a horse, in a
                // blocked mode or world, or on a horse without war_mount or with pegasus_mount.
                if (!(vehicle instanceof AbstractHorse horse)
                        || !canUse(rider)
                        || isWorldDisabled(rider)
                        || !horseHasPerk(horse, "theosis:war_mount")
                        || horseHasPerk(horse, "theosis:pegasus_mount")) {
                    clearRiderEffects(rider, maxDuration);
                    touchedRiders.remove(id, rider);
                }
            }, () -> touchedRiders.remove(id, rider));
        }
    }

    private void clearTouched() {
        for (AbstractHorse horse : touchedHorses.values()) {
            // Clearing runs later on each entity's scheduler with a bound of 200, while the maps
            // are emptied at once; each lambda holds its own entity reference.
            TheosisScheduler.entity(perksModule.plugin(), horse, () -> clearHorseEffects(horse, 200));
        }
        for (Player rider : touchedRiders.values()) {
            TheosisScheduler.entity(perksModule.plugin(), rider, () -> clearRiderEffects(rider, 200));
        }
        touchedHorses.clear();
        touchedRiders.clear();
    }

    private void clearHorseEffects(AbstractHorse horse, int maxDuration) {
        TheosisEffectGuard.clearPotionIfOwned(perksModule.plugin(), horse, PotionEffectType.SPEED, SOURCE_ID, 10, maxDuration);
        TheosisEffectGuard.clearPotionIfOwned(perksModule.plugin(), horse, PotionEffectType.RESISTANCE, SOURCE_ID, 10, maxDuration);
    }

    private void clearRiderEffects(Player rider, int maxDuration) {
        TheosisEffectGuard.clearPotionIfOwned(perksModule.plugin(), rider, PotionEffectType.STRENGTH, SOURCE_ID, 10, maxDuration);
    }

    /**
     * Checks the saddle and, only for a HorseInventory, the armor slot; any Throwable from these
     * calls counts as no perk.
     */
    private boolean horseHasPerk(AbstractHorse horse, String perkId) {
        try {
            AbstractHorseInventory inv = horse.getInventory();
            if (inv == null) return false;

            ItemStack saddle = null;
            ItemStack armor = null;

            try { saddle = inv.getSaddle(); } catch (Throwable ignored) {}
            try {
                if (inv instanceof HorseInventory hi) armor = hi.getArmor();
            } catch (Throwable ignored) {}

            return hasPerk(saddle, perkId) || hasPerk(armor, perkId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Any level counts, and perk IDs are compared ignoring case.
     */
    private boolean hasPerk(ItemStack item, String perkId) {
        if (item == null || item.getType().isAir()) return false;

        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null) return false;

        for (PerkInstance pi : perks) {
            if (pi != null && perkId.equalsIgnoreCase(pi.perkId())) return true;
        }
        return false;
    }

    private boolean canUse(Player p) {
        if (p == null || !p.isOnline()) return false;
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    private boolean isWorldDisabled(Player p) {
        String world = p.getWorld().getName();
        if (config.isPerkWorldDisabled(world)) return true;
        if (config.perks().getStringList("perks.disabled_worlds").contains(world)) return true;
        // Unlike disabled_worlds, the per-perk blacklist matches world names ignoring case.
        return config.perks().getStringList("perks.registry.theosis:war_mount.worlds_blacklist")
                .stream().anyMatch(w -> w.equalsIgnoreCase(world));
    }

    @Override
    public void close() {
        // The timer is stopped first so that no tick re-applies effects while they are being
        // cleared; only then does the listener unregister.
        if (task != null) {
            task.cancel();
            task = null;
        }
        clearTouched();
        HandlerList.unregisterAll(this);
    }
}
