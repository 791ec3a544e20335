/*
 * Rewards a trident melee hit with flat bonus damage when the attacking player has not been hurt
 * recently, limited by a per-player cooldown. onPlayerDamaged records when each player last took
 * damage. onMeleeHit compares that time and the cooldown against the current time before adding
 * the bonus, then shows particles, a sound and an optional action-bar message. Both maps are keyed
 * by player UUID and are shared between the two handlers.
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

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

public final class PreciseStrikeRuntimeListener implements Listener {
    private static final String PERK_ID = "theosis:precise_strike";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private final LangService lang;

    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Epoch-millisecond time of each player's last recorded damage. A player with no entry counts
     * as never hurt.
     */
    private final Map<UUID, Long> lastHurtAt = new ConcurrentHashMap<>();

    public PreciseStrikeRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService, LangService lang) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
        this.lang = lang;
    }

    /**
     * EntityDamageEvent also delivers its by-entity subtypes, so this records damage from any
     * cause. MONITOR with ignoreCancelled means only damage that was not cancelled is recorded.
     * When the victim of a trident hit is a player, that hit also marks the victim as hurt.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDamaged(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player) {
            lastHurtAt.put(player.getUniqueId(), System.currentTimeMillis());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMeleeHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        // Only living targets qualify. The target itself is read again later just for its
        // location.
        if (!(event.getEntity() instanceof LivingEntity)) return;

        ItemStack weapon = player.getInventory().getItemInMainHand();
        if (weapon == null || weapon.getType() != Material.TRIDENT) return;

        // Ignorar todos los mundos deshabilitados globalmente
        if (config.isPerkWorldDisabled(player.getWorld().getName()) ||
            config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) {
            return;
        }

        int level = getPerkLevel(weapon);
        if (level <= 0) return;

        String path = "perks.registry." + PERK_ID + ".settings.";
        // Clamped to zero or more; a window of 0 means past damage never blocks the bonus.
        long noDamageWindowMs = Math.max(0L, config.perks().getLong(path + "no_damage_window_ms", 3000L));
        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 8000L));
        // Read without clamping; the clamp is applied when the damage is set.
        double bonusDamage = config.perks().getDouble(path + "bonus_damage", 1.0);
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);
        boolean particles = config.perks().getBoolean(path + "particles", true);
        boolean showActionbar = config.perks().getBoolean(path + "show_actionbar", true);

        long now = System.currentTimeMillis();
        long until = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        // The cooldown check comes before the hurt-window check, and neither one changes state
        // when it fails.
        if (until > now) return;

        long lastHurt = lastHurtAt.getOrDefault(player.getUniqueId(), 0L);
        // Example with the 3000 ms window: hurt at t=10000, a hit at 12000 is blocked (2000 <
        // 3000), while a hit at 13500 procs.
        if (lastHurt > 0L && (now - lastHurt) < noDamageWindowMs) return;

        cooldowns.put(player.getUniqueId(), now + cooldownMs);
        // A negative configured bonus becomes 0, but the proc still consumes the cooldown and
        // plays its effects.
        event.setDamage(event.getDamage() + Math.max(0.0, bonusDamage));

        if (particles) {
            // player.getWorld() is used for spawning while the position comes from the target, so
            // both are taken to be in the same world.
            player.getWorld().spawnParticle(Particle.CRIT, event.getEntity().getLocation().add(0, 1.0, 0), 10, 0.2, 0.25, 0.2, 0.01);
        }
        if (playSound) {
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.8f, 1.2f);
        }
        if (showActionbar) {
            sendActionbar(player, "perks." + PERK_ID + ".actionbar_proc");
        }
    }

    /**
     * Looks up the player's localized text for the key. It sends nothing when the text is null or
     * carries the "<missing:" marker.
     */
    private void sendActionbar(Player player, String path) {
        String msg = lang.tr(player, path);
        if (msg == null || msg.contains("<missing:")) return;
        ActionBarCompat.send(player, msg);
    }

    /**
     * Returns the highest level among matching perk entries, comparing ids without regard to case,
     * or 0 when none match or the item is null or air.
     */
    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;
        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;
        for (PerkInstance p : perks) {
            if (PERK_ID.equalsIgnoreCase(p.perkId()) && p.level() > max) max = p.level();
        }
        return max;
    }
}
