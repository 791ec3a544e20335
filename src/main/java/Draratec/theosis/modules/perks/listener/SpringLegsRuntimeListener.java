package draratec.theosis.modules.perks.listener;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisEffectGuard;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Spring Legs (leggings): Jump Boost while worn, renewed by a timer and taken back once the
 * leggings come off.
 */
public final class SpringLegsRuntimeListener implements Listener, AutoCloseable {
    private static final String PERK_ID = "theosis:spring_legs";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final EquippedPerkCache perkCache;
    private ScheduledTask task;
    /**
     * Set by start(). The applied effect outlasts it by 20 ticks, so it never lapses between two
     * runs; the same length bounds what counts as this perk's own effect when clearing.
     */
    private volatile long period = 20L;

    public SpringLegsRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService, EquippedPerkCache perkCache) {
        this.perksModule = perksModule;
        this.config = config;
        this.perkCache = perkCache;
    }

    public void start() {
        period = Math.max(10L, config.perks().getLong("perks.registry." + PERK_ID + ".settings.refresh_ticks", 20L));
        task = TheosisScheduler.globalTimer(perksModule.plugin(), this::tick, 10L, period);
    }

    private void tick() {
        boolean enabled = config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true);
        int amplifier = amplifier();
        int duration = duration();
        TheosisScheduler.players(perksModule.plugin(), p -> {
            if (p == null || !p.isOnline()) return;
            if (!enabled || !canUse(p) || isWorldDisabled(p) || !perkCache.has(p, EquipmentSlot.LEGS, PERK_ID)) {
                clearOwned(p, amplifier, duration);
                return;
            }
            // A stronger or longer Jump Boost from elsewhere (a potion, a beacon) is left alone.
            PotionEffect current = p.getPotionEffect(PotionEffectType.JUMP_BOOST);
            if (current != null && (current.getAmplifier() > amplifier
                    || current.getDuration() == -1 || current.getDuration() > duration)) return;
            TheosisEffectGuard.applyPotion(perksModule.plugin(), p, PotionEffectType.JUMP_BOOST,
                    new PotionEffect(PotionEffectType.JUMP_BOOST, duration, amplifier, true, false, true),
                    PERK_ID, true);
        });
    }

    /**
     * 0 is Jump Boost I. Negative values are raised to 0.
     */
    private int amplifier() {
        return Math.max(0, config.perks().getInt("perks.registry." + PERK_ID + ".settings.jump_amplifier", 0));
    }

    private int duration() {
        return (int) period + 20;
    }

    private void clearOwned(Player p, int amplifier, int duration) {
        TheosisEffectGuard.clearPotionIfOwned(perksModule.plugin(), p, PotionEffectType.JUMP_BOOST, PERK_ID, amplifier, duration);
    }

    /**
     * The boost is removed on leave; the timer gives it back after rejoin if the leggings still
     * qualify.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        clearOwned(e.getPlayer(), amplifier(), duration());
    }

    /**
     * Spectators are excluded; creative players may still use the boost.
     */
    private boolean canUse(Player p) {
        return p.getGameMode() != GameMode.SPECTATOR;
    }

    private boolean isWorldDisabled(Player p) {
        String world = p.getWorld().getName();
        if (config.isPerkWorldDisabled(world)) return true;
        if (config.perks().getStringList("perks.disabled_worlds").contains(world)) return true;
        return config.perks().getStringList("perks.registry." + PERK_ID + ".worlds_blacklist").contains(world);
    }

    @Override
    public void close() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        int amplifier = amplifier();
        int duration = duration();
        TheosisScheduler.players(perksModule.plugin(), p -> clearOwned(p, amplifier, duration));
        HandlerList.unregisterAll(this);
    }
}
