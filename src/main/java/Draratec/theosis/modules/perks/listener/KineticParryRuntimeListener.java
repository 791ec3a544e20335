/*
 * Rewards a sword-wielding player with Speed and Haste for hitting back soon after being hit. Both
 * handlers receive every entity-damage event: onReceiveDamage records when a qualifying player was
 * struck, and onCounterHit checks the same player's later melee hit against that record and a
 * cooldown. A successful counter consumes the record, so one incoming hit grants at most one
 * reward. Quitting drops the player's hit record. close() clears all state and unregisters the
 * listener.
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
import draratec.theosis.util.TheosisEffectGuard;

import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * KineticParry: counter-attack reward for a sword holder.
 * If you deal melee damage within a short window after being hit, you get Speed + Haste.
 */
public final class KineticParryRuntimeListener implements Listener, AutoCloseable {

    /**
     * Serves as the perk ID to match on the item, as the config and language key prefix, and as
     * the source tag passed to TheosisEffectGuard.
     */
    private static final String SOURCE_ID = "theosis:kinetic_parry";
    private static final String LANG_PROC = "perks." + SOURCE_ID + ".actionbar_proc";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    // UUID -> ms
    private final Map<UUID, Long> recentlyHitAt = new ConcurrentHashMap<>();
    /**
     * Holds per-player cooldown deadlines; a counter is refused while the current time is earlier
     * than the stored value.
     */
    private final PerkDeadlines cooldownUntil = new PerkDeadlines();

    public KineticParryRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * Applies to the victim side: the time is recorded only if the struck player holds a perked
     * sword at that moment and passes the mode, world and enabled checks.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onReceiveDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!canUse(player)) return;
        if (isWorldDisabled(player)) return;
        if (!config.perks().getBoolean("perks.registry." + SOURCE_ID + ".enabled", true)) return;

        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!isSword(hand)) return;
        if (findPerk(hand) == null) return;

        recentlyHitAt.put(player.getUniqueId(), System.currentTimeMillis());
    }

    /**
     * Applies to the damager side of the same event type. Any player who hits with a perked sword
     * is checked against the time when they were last struck.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCounterHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        if (!canUse(player)) return;
        if (isWorldDisabled(player)) return;
        if (!config.perks().getBoolean("perks.registry." + SOURCE_ID + ".enabled", true)) return;

        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!isSword(hand)) return;
        if (findPerk(hand) == null) return;

        String path = "perks.registry." + SOURCE_ID + ".settings.";
        long now = System.currentTimeMillis();
        // The window has a floor of 50 ms. With no recorded hit, lastHit defaults to 0, so now -
        // lastHit far exceeds any window.
        long windowMs = Math.max(50L, config.perks().getLong(path + "window_ms", 400L));

        long lastHit = recentlyHitAt.getOrDefault(player.getUniqueId(), 0L);
        // Example with the default 400 ms window: struck at 1000 ms, countering at 1350 ms gives
        // 350 and proceeds, while countering at 1450 ms gives 450 and stops.
        if (now - lastHit > windowMs) return;

        long until = cooldownUntil.get(player.getUniqueId());
        if (now < until) return;

        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 12_000L));

        // The duration has a floor of 20 ticks, so the effects last at least one second; the
        // default of 60 ticks is three seconds. Amplifiers count from 0, so 1 is Speed II and 0 is
        // Haste I.
        int durationTicks = Math.max(20, config.perks().getInt(path + "duration_ticks", 60));
        int speedAmp = Math.max(0, config.perks().getInt(path + "speed_amplifier", 1));
        int hasteAmp = Math.max(0, config.perks().getInt(path + "haste_amplifier", 0));

        // The cooldown is stored and the hit record removed before the effects are applied. A
        // second counter inside the same window therefore fails the window check.
        cooldownUntil.put(player.getUniqueId(), now + cooldownMs);
        // Consume the parry window so a single hit doesn't trigger twice.
        recentlyHitAt.remove(player.getUniqueId());

        // The PotionEffect arguments mark the effect ambient, hide its particles and keep its icon
        // shown.
        TheosisEffectGuard.applyPotion(perksModule.plugin(), player, PotionEffectType.SPEED,
                new PotionEffect(PotionEffectType.SPEED, durationTicks, speedAmp, true, false, true),
                SOURCE_ID, true);
        TheosisEffectGuard.applyPotion(perksModule.plugin(), player, PotionEffectType.HASTE,
                new PotionEffect(PotionEffectType.HASTE, durationTicks, hasteAmp, true, false, true),
                SOURCE_ID, true);

        if (config.perks().getBoolean(path + "play_sound", true)) {
            player.playSound(player.getLocation(), Sound.ITEM_TRIDENT_RETURN, 0.65f, 1.4f);
        }
        if (config.perks().getBoolean(path + "show_actionbar", true)) {
            // Skips the message entirely when the plugin has no language service.
            LangService lang = perksModule.plugin().langService();
            if (lang != null) {
                String msg = lang.tr(player, LANG_PROC);
                if (msg != null && !msg.contains("<missing:")) {
                    ActionBarCompat.send(player, LangService.color(msg));
                }
            }
        }
    }

    /**
     * Returns the first entry whose ID matches case-insensitively, ignoring null entries and null
     * IDs. The level is not consulted.
     */
    private PerkInstance findPerk(ItemStack item) {
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null || perks.isEmpty()) return null;
        for (PerkInstance p : perks) {
            if (p == null || p.perkId() == null) continue;
            if (SOURCE_ID.equalsIgnoreCase(p.perkId())) return p;
        }
        return null;
    }

    /**
     * Treats any material whose enum name ends in "_SWORD" as a sword, so all sword tiers qualify.
     */
    private boolean isSword(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        return item.getType().name().endsWith("_SWORD");
    }

    private boolean canUse(Player player) {
        GameMode gm = player.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * A world is excluded if any one of three sources lists it: the service check, the global
     * disabled list or this perk's own blacklist.
     */
    private boolean isWorldDisabled(Player player) {
        String world = player.getWorld().getName();
        if (config.isPerkWorldDisabled(world)) return true;
        if (config.perks().getStringList("perks.disabled_worlds").contains(world)) return true;
        return config.perks().getStringList("perks.registry." + SOURCE_ID + ".worlds_blacklist").contains(world);
    }

    /**
     * Only the hit record is dropped; a running cooldown stays stored under the player's UUID.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        recentlyHitAt.remove(id);
    }

    @Override
    public void close() {
        // Clears both per-player stores before detaching from events.
        recentlyHitAt.clear();
        cooldownUntil.clear();
        HandlerList.unregisterAll(this);
    }
}
