/*
 * Applies the endurance_mount perk to horses whose saddle or horse armor carries it, unless either
 * item also carries pegasus_mount. onHorseDamage cancels fall damage to such a horse when the
 * setting allows, whether or not anyone rides it. start must be called to create the global timer.
 * Each tick then visits every player riding a qualifying horse, strips Health Boost from the horse
 * and tops up Regeneration. close cancels the timer and unregisters the listener.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.AbstractHorseInventory;
import org.bukkit.inventory.HorseInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Endurance Mount.
 * Лошадь с перком на седле или броне периодически получает регенерацию под наездником
 * и (по настройке) не получает урон от падения. Перк не действует, если на лошади есть Pegasus.
 */
public final class EnduranceMountRuntimeListener implements Listener, AutoCloseable {
    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    /**
     * Null until start runs; close cancels it and resets it to null.
     */
    private ScheduledTask task;

    public EnduranceMountRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    public void start() {
        // Period is at least 5 ticks (default 10), and the first run waits one full period.
        long period = Math.max(5L, config.perks().getLong("perks.registry.theosis:endurance_mount.settings.tick_interval", 10L));
        task = TheosisScheduler.globalTimer(perksModule.plugin(), this::tick, period, period);
    }


    @EventHandler(ignoreCancelled = true)
    public void onHorseDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof AbstractHorse horse)) return;
        if (!config.perks().getBoolean("perks.registry.theosis:endurance_mount.enabled", true)) return;
        String world = horse.getWorld().getName();
        // This handler checks the horse's world, while tick checks the rider's world against the
        // same list.
        if (config.perks().getStringList("perks.registry.theosis:endurance_mount.worlds_blacklist")
            .stream().anyMatch(w -> w.equalsIgnoreCase(world))) return;
        if (!hasMountPerkAndNoPegasus(horse, "theosis:endurance_mount")) return;
        if (e.getCause() == EntityDamageEvent.DamageCause.FALL
            && config.perks().getBoolean("perks.registry.theosis:endurance_mount.settings.cancel_fall_damage", true)) {
            e.setCancelled(true);
        }
    }

    private void tick() {
        if (!config.perks().getBoolean("perks.registry.theosis:endurance_mount.enabled", true)) return;
        String base = "perks.registry.theosis:endurance_mount.settings.";
        // Same floor as the timer period, so tickInterval + 10 always outlasts the period. With
        // the default 10, the effect is renewed once no more than 10 ticks of it remain.
        int tickInterval = Math.max(5, config.perks().getInt(base + "tick_interval", 10));
        // Used directly as the potion amplifier, so 1 means Regeneration II; 0 or a negative value
        // turns regeneration off.
        int regenLevel = Math.max(0, config.perks().getInt(base + "regen_level", 1));

        // The callback runs once per online player; everything after it filters down to survival
        // or adventure riders on a qualifying horse.
        TheosisScheduler.players(perksModule.plugin(), rider -> {
            if (!canUse(rider)) return;
            if (isWorldDisabled(rider)) return;
            Entity vehicle = rider.getVehicle();
            if (!(vehicle instanceof AbstractHorse horse)) return;
            if (!hasMountPerkAndNoPegasus(horse, "theosis:endurance_mount")) return;

            try {
                // Health Boost is removed from every qualifying ridden horse on every tick,
                // whatever applied it.
                horse.removePotionEffect(PotionEffectType.HEALTH_BOOST);
            } catch (Throwable ignored) {
            }
            if (regenLevel > 0) {
                PotionEffect current = horse.getPotionEffect(PotionEffectType.REGENERATION);
                // Refreshes when the effect is absent, weaker than configured, or has at most
                // tickInterval ticks left.
                if (current == null || current.getAmplifier() < regenLevel || current.getDuration() <= tickInterval) {
                    // 50 shifted right by the amplifier matches Regeneration's healing interval:
                    // level 1 gives 25 ticks, level 2 gives 12, and level 6 or more clamps to 1.
                    // With defaults the duration is 10 + 10 + 25 = 45 ticks.
                    int healInterval = Math.max(1, 50 >> regenLevel);
                    horse.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, tickInterval + 10 + healInterval, regenLevel, true, false, true));
                }
            }
        });
    }

    private boolean hasMountPerkAndNoPegasus(AbstractHorse horse, String perkId) {
        // перк не действует, если на той же лошади есть Pegasus
        return horseHasPerk(horse, perkId) && !horseHasPerk(horse, "theosis:pegasus_mount");
    }

    /**
     * Any exception from inventory access yields false. Only a HorseInventory contributes armor;
     * other horse inventories are checked through the saddle alone.
     */
    private boolean horseHasPerk(AbstractHorse horse, String perkId) {
        try {
            AbstractHorseInventory inv = horse.getInventory();
            if (inv == null) return false;
            ItemStack saddle = null;
            ItemStack armor = null;
            try { saddle = inv.getSaddle(); } catch (Throwable ignored) {}
            try { if (inv instanceof HorseInventory hi) armor = hi.getArmor(); } catch (Throwable ignored) {}
            return hasPerk(saddle, perkId) || hasPerk(armor, perkId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean hasPerk(ItemStack item, String perkId) {
        if (item == null || item.getType().isAir()) return false;
        List<PerkInstance> perks = itemService.getPerks(item);
        // A null perk list means no perk; a null entry in the list is skipped.
        if (perks == null) return false;
        for (PerkInstance pi : perks) {
            if (pi != null && perkId.equalsIgnoreCase(pi.perkId())) return true;
        }
        return false;
    }

    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * Consults only the perk's own blacklist, ignoring case, and not any global disabled-world
     * setting.
     */
    private boolean isWorldDisabled(Player p) {
        String world = p.getWorld().getName();
        return config.perks().getStringList("perks.registry.theosis:endurance_mount.worlds_blacklist")
            .stream().anyMatch(w -> w.equalsIgnoreCase(world));
    }

    @Override
    public void close() {
        // The null check lets close run safely when start was never called.
        if (task != null) {
            task.cancel();
            task = null;
        }
        HandlerList.unregisterAll(this);
    }
}
