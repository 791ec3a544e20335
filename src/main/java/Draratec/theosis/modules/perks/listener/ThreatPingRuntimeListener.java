/*
 * Makes whatever hurts a player wearing a theosis:threat_ping chestplate glow for a short time.
 * onHit resolves the attacker to a living entity and applies the world, attacker-type and
 * per-victim cooldown gates. It then calls TheosisEffectGuard.enableGlow under this perk's id and
 * schedules disableGlowIfOwned on the attacker after glowing_ticks. Finally it optionally plays a
 * sound and sends a translated action-bar line to the victim.
 */
package draratec.theosis.modules.perks.listener;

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
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;

public final class ThreatPingRuntimeListener implements Listener {

    private static final String PERK_ID = "theosis:threat_ping";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private final LangService lang;

    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public ThreatPingRuntimeListener(
            PerksModule perksModule,
            ConfigService config,
            TheosisItemService itemService,
            LangService lang
    ) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
        this.lang = lang;
    }

    /**
     * MONITOR with ignoreCancelled runs after all other priorities, only for hits that stayed
     * uncancelled, and this handler never changes the event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        if (config.isPerkWorldDisabled(player.getWorld().getName())) return;
        if (config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) return;

        ItemStack chest = player.getInventory().getChestplate();
        int level = getPerkLevel(chest);
        // 0 means there is no chestplate or no matching perk on it.
        if (level <= 0) return;

        LivingEntity attacker = resolveAttacker(event.getDamager());
        if (attacker == null) return;
        // A player hit by their own projectile gets no glow.
        if (attacker == player) return;

        String path = "perks.registry.theosis:threat_ping.settings.";

        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 8000L));
        // Glow lasts at least 20 ticks: a configured 5 becomes 20, and the default is 60.
        int glowingTicks = Math.max(20, config.perks().getInt(path + "glowing_ticks", 60));
        boolean affectPlayers = config.perks().getBoolean(path + "affect_players", true);
        boolean affectMobs = config.perks().getBoolean(path + "affect_mobs", true);
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);
        boolean showActionbar = config.perks().getBoolean(path + "show_actionbar", true);

        if (attacker instanceof Player && !affectPlayers) return;
        if (!(attacker instanceof Player) && !affectMobs) return;

        long now = System.currentTimeMillis();
        long until = cooldowns.getOrDefault(player.getUniqueId(), 0L);

        // The cooldown is keyed by victim, not attacker, so with the 8000 ms default only the
        // first of several attackers within that window is marked.
        if (until > now) return;

        cooldowns.put(player.getUniqueId(), now + cooldownMs);

        TheosisEffectGuard.enableGlow(perksModule.plugin(), attacker, PERK_ID);

        // Runs on the attacker's scheduler after glowingTicks; if the attacker has died or become
        // invalid by then, the disable call is skipped.
        TheosisScheduler.entityLater(perksModule.plugin(), attacker, () -> {
            if (!attacker.isValid() || attacker.isDead()) return;

            TheosisEffectGuard.disableGlowIfOwned(perksModule.plugin(), attacker, PERK_ID);
        }, glowingTicks);

        if (playSound) {
            player.playSound(player.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.55f, 1.55f);
        }

        if (showActionbar) {
            sendActionbar(player);
        }
    }

    private void sendActionbar(Player player) {
        String message = lang.tr(player, "perks.theosis:threat_ping.actionbar_proc");

        // A translation containing the <missing: marker is dropped rather than shown to the
        // player.
        if (message.contains("<missing:")) {
            return;
        }

        ActionBarCompat.send(player, message);
    }

    private LivingEntity resolveAttacker(Entity damager) {
        // Living damagers are returned directly and projectiles map to a living shooter; anything
        // else, such as a dispenser-fired arrow, yields null and ends the handler.
        if (damager instanceof LivingEntity living) return living;

        if (damager instanceof Projectile projectile) {
            Object shooter = projectile.getShooter();
            if (shooter instanceof LivingEntity livingShooter) {
                return livingShooter;
            }
        }

        return null;
    }

    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;

        int max = 0;
        // Keeps the highest level among matching entries, so duplicate entries on one item do not
        // add up.
        for (PerkInstance perk : itemService.getPerks(item)) {
            if (perk == null || perk.perkId() == null) continue;
            if (PERK_ID.equalsIgnoreCase(perk.perkId()) && perk.level() > max) {
                max = perk.level();
            }
        }
        return max;
    }
}
