/*
 * Runs one global timer that, for every online player, keeps night vision applied while the
 * conditions hold: the perk is enabled, the world is allowed, the game mode is permitted and the
 * helmet carries the Nightwatch perk. When these lapse, the first tick of the lapse is recorded in
 * missingSinceTick, and the effect is removed through TheosisEffectGuard only after a grace period
 * counted in accumulated timer ticks. start() must be called to schedule the timer. close()
 * cancels it, strips guarded night vision from online players, clears the grace map and
 * unregisters the listener.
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
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Periodically applies or removes Nightwatch night vision for each online player.
 */
public final class NightwatchRuntimeListener implements Listener, AutoCloseable {
    /**
     * Tag passed to TheosisEffectGuard on both apply and clear; it also matches the perk id used
     * in config paths.
     */
    private static final String SOURCE_ID = "theosis:nightwatch";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    private ScheduledTask task;
    /**
     * Advances by period on each run, so it counts scheduled ticks rather than reading a server
     * tick.
     */
    private volatile long tickCounter = 0L;

    // Stores first tick (based on tickCounter) when a player stopped having Nightwatch.
    private final Map<UUID, Long> missingSinceTick = new ConcurrentHashMap<>();

    public NightwatchRuntimeListener(
            PerksModule perksModule,
            ConfigService config,
            TheosisItemService itemService
    ) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    public void start() {
        // The refresh period has a floor of 5 ticks and defaults to 10, e.g. a configured 2
        // becomes 5; the first run comes after 10 ticks.
        long period = Math.max(5L, config.perks().getLong(
                "perks.registry.theosis:nightwatch.settings.refresh_ticks",
                10L
        ));

        task = TheosisScheduler.globalTimer(perksModule.plugin(), () -> tick(period), 10L, period);
    }

    private void tick(long period) {
        tickCounter += period;

        boolean enabled = config.perks().getBoolean("perks.registry.theosis:nightwatch.enabled", true);
        // The grace period has a floor of 10 and defaults to 30. With period 10 and a lapse first
        // seen at tick 100, removal happens on the run at tick 130.
        long removeGraceTicks = Math.max(10L, config.perks().getLong(
                "perks.registry.theosis:nightwatch.settings.remove_grace_ticks",
                30L
        ));

        // Captured once per run so every player in this pass is compared against the same tick.
        final long currentTick = tickCounter;

        TheosisScheduler.players(perksModule.plugin(), p -> {
            if (p == null || !p.isOnline()) {
                return;
            }

            UUID id = p.getUniqueId();
            // The cheap config and game-mode checks come first, and the helmet perk lookup comes
            // last.
            boolean valid = enabled
                    && !isWorldDisabled(p)
                    && canUse(p)
                    && hasNightwatchHelmet(p);

            if (valid) {
                // Reset removal grace and ensure buff exists.
                missingSinceTick.remove(id);
                applyNightVisionSafe(p);
                return;
            }

            // Start grace timer once, then keep tracking.
            long firstMissing = missingSinceTick.computeIfAbsent(id, k -> currentTick);

            if (currentTick - firstMissing >= removeGraceTicks) {
                removeNightVisionIfOwned(p);
                // Clearing the entry means a later lapse starts a new grace period.
                missingSinceTick.remove(id);
            }
        });
    }

    /**
     * Creative is allowed here, while spectators never get the effect.
     */
    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE || gm == GameMode.CREATIVE;
    }

    /**
     * World names are matched exactly and with case, through List.contains.
     */
    private boolean isWorldDisabled(Player p) {
        String world = p.getWorld().getName();

        if (config.isPerkWorldDisabled(world)) {
            return true;
        }

        return config.perks().getStringList("perks.disabled_worlds").contains(world)
                || config.perks().getStringList("perks.registry.theosis:nightwatch.worlds_blacklist").contains(world);
    }

    /**
     * Any Nightwatch entry counts, at any level, and null entries or ids are skipped.
     */
    private boolean hasNightwatchHelmet(Player p) {
        ItemStack helmet = p.getInventory().getHelmet();
        if (helmet == null || helmet.getType().isAir()) {
            return false;
        }

        List<PerkInstance> perks = itemService.getPerks(helmet);
        if (perks == null || perks.isEmpty()) {
            return false;
        }

        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null) {
                continue;
            }
            if ("theosis:nightwatch".equalsIgnoreCase(perk.perkId())) {
                return true;
            }
        }
        return false;
    }

    private void applyNightVisionSafe(Player p) {
        PotionEffect current = p.getPotionEffect(PotionEffectType.NIGHT_VISION);

        // An infinite effect (-1) or one over 1200 ticks is left untouched, so long night vision
        // from another source is not shortened.
        if (current != null) {
            // Leave infinite or long-lasting effects untouched.
            if (current.getDuration() == -1 || current.getDuration() > 1200) {
                return;
            }
        }

        // The duration has a floor of 100 and defaults to 240 ticks, so with a period of 10 it is
        // refreshed long before it runs out.
        int duration = Math.max(100, config.perks().getInt(
                "perks.registry.theosis:nightwatch.settings.effect_duration_ticks",
                240
        ));

        // Amplifier 0, ambient, hidden particles, visible icon.
        PotionEffect nightVision = new PotionEffect(PotionEffectType.NIGHT_VISION, duration, 0, true, false, true);

        TheosisEffectGuard.applyPotion(
                perksModule.plugin(),
                p,
                PotionEffectType.NIGHT_VISION,
                nightVision,
                SOURCE_ID,
                true
        );
    }

    private void removeNightVisionIfOwned(Player p) {
        if (p == null) {
            return;
        }

        // The duration has a floor of 120 here plus 80, so the default gives 320 and a configured
        // 50 gives 200; this ceiling and 0 are passed to the guard.
        int maxExpectedDuration = Math.max(120, config.perks().getInt(
                "perks.registry.theosis:nightwatch.settings.effect_duration_ticks",
                240
        )) + 80;

        TheosisEffectGuard.clearPotionIfOwned(
                perksModule.plugin(),
                p,
                PotionEffectType.NIGHT_VISION,
                SOURCE_ID,
                0,
                maxExpectedDuration
        );
    }

    /**
     * Drops the grace entry so a returning player starts without a stale lapse tick; the effect
     * itself is not touched here.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        missingSinceTick.remove(id);
    }

    @Override
    public void close() {
        if (task != null) {
            task.cancel();
            task = null;
        }

        // Strips the night vision this source applied from every online player before the grace
        // state is cleared.
        TheosisScheduler.players(perksModule.plugin(), this::removeNightVisionIfOwned);
        missingSinceTick.clear();
        HandlerList.unregisterAll(this);
    }
}
