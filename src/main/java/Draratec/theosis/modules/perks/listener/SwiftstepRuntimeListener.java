package draratec.theosis.modules.perks.listener;

import java.util.List;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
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
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Swiftstep (leggings): Speed while worn, Speed I at level 1 and Speed II at level 2 (the lore's
 * %speed_level%). Renewed by a timer and taken back once the leggings come off.
 */
public final class SwiftstepRuntimeListener implements Listener, AutoCloseable {
    private static final String PERK_ID = "theosis:swiftstep";
    /**
     * Highest amplifier this perk applies (Speed II); bounds what counts as its own effect.
     */
    private static final int MAX_AMPLIFIER = 1;

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private ScheduledTask task;
    /**
     * Set by start(). The applied effect outlasts it by 20 ticks, so it never lapses between two
     * runs; the same length bounds what counts as this perk's own effect when clearing.
     */
    private volatile long period = 20L;

    public SwiftstepRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    public void start() {
        period = Math.max(10L, config.perks().getLong("perks.registry." + PERK_ID + ".settings.refresh_ticks", 20L));
        task = TheosisScheduler.globalTimer(perksModule.plugin(), this::tick, 10L, period);
    }

    private void tick() {
        boolean enabled = config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true);
        int duration = duration();
        TheosisScheduler.players(perksModule.plugin(), p -> {
            if (p == null || !p.isOnline()) return;
            int level = (enabled && canUse(p) && !isWorldDisabled(p)) ? getPerkLevel(p.getInventory().getLeggings()) : 0;
            if (level <= 0) {
                clearOwned(p, duration);
                return;
            }
            // Same clamp as the lore: level 1 gives Speed I, level 2 and above Speed II.
            int amplifier = Math.max(1, Math.min(2, level)) - 1;
            // A stronger or longer Speed from elsewhere (a potion, a beacon) is left alone.
            PotionEffect current = p.getPotionEffect(PotionEffectType.SPEED);
            if (current != null && (current.getAmplifier() > amplifier
                    || current.getDuration() == -1 || current.getDuration() > duration)) return;
            TheosisEffectGuard.applyPotion(perksModule.plugin(), p, PotionEffectType.SPEED,
                    new PotionEffect(PotionEffectType.SPEED, duration, amplifier, true, false, true),
                    PERK_ID, true);
        });
    }

    private int duration() {
        return (int) period + 20;
    }

    private void clearOwned(Player p, int duration) {
        TheosisEffectGuard.clearPotionIfOwned(perksModule.plugin(), p, PotionEffectType.SPEED, PERK_ID, MAX_AMPLIFIER, duration);
    }

    /**
     * The Speed is removed on leave; the timer gives it back after rejoin if the leggings still
     * qualify.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        clearOwned(e.getPlayer(), duration());
    }

    /**
     * Highest matching level on the item, compared case-insensitively; 0 for none.
     */
    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;
        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;
        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null) continue;
            if (PERK_ID.equalsIgnoreCase(perk.perkId())) {
                max = Math.max(max, Math.max(1, perk.level()));
            }
        }
        return max;
    }

    /**
     * Spectators are excluded; creative players may still use the Speed.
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
        int duration = duration();
        TheosisScheduler.players(perksModule.plugin(), p -> clearOwned(p, duration));
        HandlerList.unregisterAll(this);
    }
}
