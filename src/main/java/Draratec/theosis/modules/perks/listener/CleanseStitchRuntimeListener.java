/*
 * Periodically removes one harmful potion effect from players whose chestplate carries the cleanse
 * stitch perk. Each tick checks the global enable flag, game mode, disabled worlds, the chestplate
 * perk and a per-player cooldown, then removes the first present effect from a fixed priority list
 * and optionally reports it by sound and action bar. Cooldown deadlines are wall-clock
 * milliseconds keyed by player UUID.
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
import draratec.theosis.util.ActionBarCompat;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

public final class CleanseStitchRuntimeListener implements Listener, AutoCloseable {
    private static final String PERK_ID = "theosis:cleanse_stitch";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    /**
     * Holds when each player may next be cleansed; entries are written only when an effect is
     * actually removed.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    private ScheduledTask task;

    public CleanseStitchRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    public void start() {
        // Refresh period has a floor of 10 ticks and defaults to 20, so a configured 5 runs every
        // 10.
        long refreshTicks = Math.max(10L, config.perks().getLong("perks.registry." + PERK_ID + ".settings.refresh_ticks", 20L));
        this.task = TheosisScheduler.globalTimer(perksModule.plugin(), this::tick, 20L, refreshTicks);
    }

    private void tick() {
        boolean enabled = config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true);
        TheosisScheduler.players(perksModule.plugin(), player -> {
            if (!player.isOnline()) return;
            // Only spectators are excluded, so creative players are still cleansed.
            if (!enabled
                    || player.getGameMode() == GameMode.SPECTATOR
                    || config.isPerkWorldDisabled(player.getWorld().getName())
                    || config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) {
                return;
            }

            ItemStack chest = player.getInventory().getChestplate();
            int level = getPerkLevel(chest);
            if (level <= 0) return;

            String path = "perks.registry." + PERK_ID + ".settings.";
            long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 30_000L));
            boolean playSound = config.perks().getBoolean(path + "play_sound", true);
            boolean showActionbar = config.perks().getBoolean(path + "show_actionbar", true);

            long now = System.currentTimeMillis();
            long until = cooldowns.getOrDefault(player.getUniqueId(), 0L);
            // A deadline equal to now already allows use, since only a later deadline blocks.
            if (until > now) return;

            PotionEffectType remove = firstNegative(player);
            // Without a harmful effect nothing happens and no cooldown starts, so the perk stays
            // ready until one appears.
            if (remove == null) return;

            // At most one effect per cooldown: a player with poison and weakness loses poison now
            // and weakness only after the cooldown ends.
            player.removePotionEffect(remove);
            cooldowns.put(player.getUniqueId(), now + cooldownMs);

            if (playSound) {
                player.playSound(player.getLocation(), Sound.BLOCK_BREWING_STAND_BREW, 0.7f, 1.45f);
            }
            if (showActionbar) {
                ActionBarCompat.send(player, "§aCleanse Stitch §7removió " + pretty(remove));
            }
        });
    }

    private PotionEffectType firstNegative(Player player) {
        // Array order is the removal priority, from wither first down to mining fatigue last.
        PotionEffectType[] order = new PotionEffectType[]{
                PotionEffectType.WITHER,
                PotionEffectType.POISON,
                PotionEffectType.SLOWNESS,
                PotionEffectType.WEAKNESS,
                PotionEffectType.BLINDNESS,
                PotionEffectType.MINING_FATIGUE
        };
        for (PotionEffectType type : order) {
            if (type != null && player.hasPotionEffect(type)) {
                return type;
            }
        }
        return null;
    }

    private String pretty(PotionEffectType type) {
        if (type == null) return "efecto";
        // Uses the key without its namespace, so mining_fatigue is shown as "mining fatigue".
        String key = type.getKey().getKey();
        return key.replace('_', ' ');
    }

    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return 0;
        }
        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;
        for (PerkInstance perk : perks) {
            // Takes the highest level among matching perks; unlike the other perk listeners, no
            // cap is applied.
            if (PERK_ID.equalsIgnoreCase(perk.perkId()) && perk.level() > max) {
                max = perk.level();
            }
        }
        return max;
    }

    @Override
    public void close() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}
