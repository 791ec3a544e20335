/*
 * Softens fall damage for players whose boots carry the `windstep` perk. `onFallDamage` drops
 * non-players, non-fall causes, disabled worlds and boots without the perk, then reads its
 * settings from config on every event. It then checks the fall distance and a per-player cooldown,
 * cancels or scales the damage, and grants a short Speed effect with optional particles and sound.
 * `getPerkLevel` supplies the highest `windstep` level found on the boots.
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

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class FeatherTreadRuntimeListener implements Listener {

    private static final String PERK_ID = "theosis:windstep";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Holds the epoch millis at which each player may trigger again; entries are overwritten on
     * each trigger and are not removed here.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public FeatherTreadRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * HIGHEST priority with ignoreCancelled means this runs after lower-priority handlers and
     * skips falls they already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFallDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) {
            return;
        }

        // A world can be disabled through either `ConfigService` or the `perks.disabled_worlds`
        // list.
        if (config.isPerkWorldDisabled(player.getWorld().getName())
                || config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) {
            return;
        }

        ItemStack boots = player.getInventory().getBoots();
        // Only whether the level is positive matters here; the settings below do not depend on it.
        int level = getPerkLevel(boots);
        if (level <= 0) {
            return;
        }

        String path = "perks.registry.theosis:windstep.settings.";
        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 10000L));
        float triggerFallDistance = (float) config.perks().getDouble(path + "trigger_fall_distance", 3.0);
        float fullNegateMaxDistance = (float) config.perks().getDouble(path + "full_negate_max_distance", 7.0);
        double largeFallMultiplier = Math.max(0.0, config.perks().getDouble(path + "large_fall_damage_multiplier", 0.6));
        // Speed lasts at least 20 ticks, and negative amplifiers are raised to 0.
        int speedTicks = Math.max(20, config.perks().getInt(path + "speed_ticks", 40));
        int speedAmplifier = Math.max(0, config.perks().getInt(path + "speed_amplifier", 0));
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);
        boolean particles = config.perks().getBoolean(path + "particles", true);

        // Falls shorter than the trigger distance return before the cooldown is touched, so small
        // drops do not use up the perk.
        if (player.getFallDistance() < triggerFallDistance) {
            return;
        }

        long now = System.currentTimeMillis();
        long until = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (until > now) {
            return;
        }

        // The cooldown starts before the outcome is chosen, so both a full cancel and a reduced
        // hit start it; the default gives the next use 10000 ms later.
        cooldowns.put(player.getUniqueId(), now + cooldownMs);

        // With the defaults, a 5-block fall is cancelled outright, while a 10-block fall keeps 0.6
        // of its damage.
        if (player.getFallDistance() <= fullNegateMaxDistance) {
            event.setCancelled(true);
        } else {
            event.setDamage(event.getDamage() * largeFallMultiplier);
        }

        // The effect flags are ambient true, particles false and icon true, in the order the
        // `PotionEffect` constructor takes them.
        TheosisEffectGuard.applyPotion(
                perksModule.plugin(),
                player,
                PotionEffectType.SPEED,
                new PotionEffect(
                        PotionEffectType.SPEED,
                        speedTicks,
                        speedAmplifier,
                        true,
                        false,
                        true
                ),
                "theosis:windstep",
                true
        );

        if (particles) {
            player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation().add(0.0, 0.25, 0.0), 18, 0.45, 0.10, 0.45, 0.03);
        }
        if (playSound) {
            player.playSound(player.getLocation(), Sound.ENTITY_PHANTOM_FLAP, 0.55f, 1.45f);
        }
    }

    /**
     * Null or air items, and items with no perks, return 0; null entries and ids are skipped, ids
     * are matched case-insensitively, and the highest level wins.
     */
    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return 0;
        }
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null || perks.isEmpty()) {
            return 0;
        }
        int max = 0;
        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null) {
                continue;
            }
            if (PERK_ID.equalsIgnoreCase(perk.perkId()) && perk.level() > max) {
                max = perk.level();
            }
        }
        return max;
    }
}
