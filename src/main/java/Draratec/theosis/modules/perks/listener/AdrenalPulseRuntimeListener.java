/*
 * Gives a short Speed boost when damage leaves a player with the adrenal pulse perk on the
 * chestplate at or below a configured fraction of max health. It also optionally plays a sound and
 * shows an action-bar message. A per-player cooldown map is the only state it keeps, and each
 * accepted trigger writes to it. All settings are re-read from config on every damage event.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ActionBarCompat;
import draratec.theosis.util.TheosisAttributes;
import draratec.theosis.util.TheosisEffectGuard;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class AdrenalPulseRuntimeListener implements Listener {
    private static final String PERK_ID = "theosis:adrenal_pulse";
    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private final LangService lang;
    /**
     * Maps a player's UUID to the epoch millisecond before which the perk cannot fire again.
     * Expired entries stay in the map and fail the `until > now` test.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public AdrenalPulseRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService, LangService lang) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
        this.lang = lang;
    }

    /**
     * MONITOR with ignoreCancelled sees only hits that will actually apply, after other handlers
     * have adjusted the damage, and it never changes the event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (config.isPerkWorldDisabled(player.getWorld().getName())
                || config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) {
            return;
        }

        ItemStack chest = player.getInventory().getChestplate();
        int level = getPerkLevel(chest);
        if (level <= 0) return;

        String path = "perks.registry." + PERK_ID + ".settings.";
        // The threshold is a fraction, not a percentage: 0.40 means 40% of max health.
        double thresholdPct = config.perks().getDouble(path + "health_threshold_pct", 0.40);
        // The duration is at least 20 ticks. An amplifier of 0 is Speed I, and negative values are
        // raised to 0.
        int speedTicks = Math.max(20, config.perks().getInt(path + "speed_ticks", 40));
        int speedAmp = Math.max(0, config.perks().getInt(path + "speed_amplifier", 0));
        // A negative cooldown becomes 0, which lets every qualifying hit trigger.
        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 35000L));
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);
        boolean showActionbar = config.perks().getBoolean(path + "show_actionbar", true);

        long now = System.currentTimeMillis();
        long until = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        // Checking the cooldown first skips the health math while the perk is recharging.
        if (until > now) return;

        // Health after this hit, floored at 0. With health 10, final damage 3 and max 20, the
        // ratio is 7/20 = 0.35, which is at most 0.40, so it fires. With health 12 the ratio is
        // 9/20 = 0.45, so it does not.
        double finalHealth = Math.max(0.0, player.getHealth() - event.getFinalDamage());
        // Falls back to 20 health when the player has no max-health attribute.
        double maxHealth = player.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH) != null
                ? player.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH).getValue()
                : 20.0;
        // Guards the division below against a zero or negative max.
        if (maxHealth <= 0.0) return;
        if ((finalHealth / maxHealth) > thresholdPct) return;

        // The cooldown is stored once the threshold passes, before the effect is applied. The next
        // trigger is possible only after now + cooldownMs.
        cooldowns.put(player.getUniqueId(), now + cooldownMs);

        // The effect is ambient and has no particles or icon, and the perk id is handed to the
        // effect guard with it.
        TheosisEffectGuard.applyPotion(
                perksModule.plugin(),
                player,
                PotionEffectType.SPEED,
                new PotionEffect(PotionEffectType.SPEED, speedTicks, speedAmp, true, false, false),
                PERK_ID,
                true
        );

        if (playSound) {
            player.playSound(player.getLocation(), Sound.ENTITY_BREEZE_IDLE_GROUND, 0.7f, 1.35f);
        }
        if (showActionbar) {
            String msg = lang.tr(player, "perks." + PERK_ID + ".actionbar_proc");
            // Nothing is sent when the translation is null or contains the "<missing:" marker.
            if (msg != null && !msg.contains("<missing:")) {
                ActionBarCompat.send(player, msg);
            }
        }
    }

    /**
     * Same highest-matching-level lookup as the other perk listeners, but null perks or null ids
     * are skipped instead of compared.
     */
    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;
        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;
        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null) continue;
            if (PERK_ID.equalsIgnoreCase(perk.perkId()) && perk.level() > max) max = perk.level();
        }
        return max;
    }
}
