/*
 * Grants a short Resistance effect when a player wearing a helmet with the clarity perk takes
 * damage, then puts that player on a cooldown. onDamaged runs the checks in order (enabled,
 * survival or adventure mode, allowed world, helmet perk level, cooldown), after which the
 * per-level settings pick the duration and cooldown. Per-player cooldown deadlines live in one map
 * of wall-clock milliseconds that only close() empties.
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
import draratec.theosis.util.TheosisEffectGuard;

import org.bukkit.GameMode;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class ClarityRuntimeListener implements Listener, AutoCloseable {
    private static final String SOURCE_ID = "theosis:clarity";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    private final Map<UUID, Long> nextUseAt = new ConcurrentHashMap<>();

    public ClarityRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * HIGHEST priority with ignoreCancelled means cancelled damage never triggers the effect.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamaged(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;

        if (!config.perks().getBoolean("perks.registry.theosis:clarity.enabled", true)) return;
        if (!canUse(p)) return;
        if (isWorldDisabled(p)) return;

        int lvl = getClarityLevel(p.getInventory().getHelmet());
        if (lvl <= 0) return;

        long now = System.currentTimeMillis();
        long next = nextUseAt.getOrDefault(p.getUniqueId(), 0L);
        // A player with no recorded deadline gets 0, so the first hit always passes.
        if (now < next) return;

        int durationTicks = durationTicksForLevel(lvl);
        long cooldownMs = cooldownMsForLevel(lvl);

        // Negative values become 0, which is Resistance I; 1 gives Resistance II.
        int amplifier = Math.max(0, config.perks().getInt("perks.registry." + SOURCE_ID + ".settings.resistance_amplifier", 0));
        TheosisEffectGuard.applyPotion(
                perksModule.plugin(),
                p,
                PotionEffectType.RESISTANCE,
                new PotionEffect(PotionEffectType.RESISTANCE, durationTicks, amplifier, true, true, true),
                SOURCE_ID,
                true
        );

        if (config.perks().getBoolean("perks.registry." + SOURCE_ID + ".settings.particles", true)) {
            p.getWorld().spawnParticle(Particle.SWEEP_ATTACK, p.getLocation().add(0, 1.0, 0), 8, 0.2, 0.2, 0.2, 0.0);
        }
        if (config.perks().getBoolean("perks.registry." + SOURCE_ID + ".settings.play_sound", true)) {
            p.playSound(p.getLocation(), Sound.ITEM_SHIELD_BLOCK, 0.6f, 1.4f);
        }

        // The cooldown starts only after the effect was applied, so blocked hits (wrong mode, no
        // perk) do not consume it.
        nextUseAt.put(p.getUniqueId(), now + cooldownMs);
    }

    private int getClarityLevel(ItemStack helmet) {
        if (helmet == null || helmet.getType().isAir()) return 0;

        List<PerkInstance> perks = itemService.getPerks(helmet);
        if (perks == null || perks.isEmpty()) return 0;

        int max = 0;
        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null) continue;
            if (SOURCE_ID.equalsIgnoreCase(perk.perkId())) {
                // Each matching perk's level is clamped to 1..3, so level 0 counts as 1 and level
                // 5 as 3; the highest wins.
                max = Math.max(max, clampLevel(perk.level(), 1, 3));
            }
        }
        return max;
    }

    private int durationTicksForLevel(int level) {
        String base = "perks.registry." + SOURCE_ID + ".settings.";
        FileConfiguration configuration = config.perks();
        // Level 3 and any other value fall to the default case; durations are at least 20 ticks,
        // defaulting to 40, 60 and 80.
        return switch (level) {
            case 1 -> Math.max(20, configuration.getInt(base + "duration_ticks_level_1", 40));
            case 2 -> Math.max(20, configuration.getInt(base + "duration_ticks_level_2", 60));
            default -> Math.max(20, configuration.getInt(base + "duration_ticks_level_3", 80));
        };
    }

    private long cooldownMsForLevel(int level) {
        String base = "perks.registry." + SOURCE_ID + ".settings.";
        FileConfiguration configuration = config.perks();
        // Defaults shorten with level: 45, 35 and 25 seconds; negative settings become 0, meaning
        // no cooldown.
        return switch (level) {
            case 1 -> Math.max(0L, configuration.getLong(base + "cooldown_ms_level_1", 45_000L));
            case 2 -> Math.max(0L, configuration.getLong(base + "cooldown_ms_level_2", 35_000L));
            default -> Math.max(0L, configuration.getLong(base + "cooldown_ms_level_3", 25_000L));
        };
    }

    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    private boolean isWorldDisabled(Player p) {
        String world = p.getWorld().getName();
        if (config.isPerkWorldDisabled(world)) return true;
        // The global disabled_worlds list matches names exactly, while the perk's own blacklist
        // below ignores case.
        if (config.perks().getStringList("perks.disabled_worlds").contains(world)) return true;
        return config.perks().getStringList("perks.registry." + SOURCE_ID + ".worlds_blacklist").stream()
                .anyMatch(w -> w != null && w.equalsIgnoreCase(world));
    }

    private static int clampLevel(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public void close() {
        nextUseAt.clear();
        HandlerList.unregisterAll(this);
    }
}
