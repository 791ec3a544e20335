/*
 * Knocks a target away when a player hits it at close range with a trident carrying this perk. The
 * melee handler runs at monitor priority and gates on attacker and victim types, the trident, the
 * world settings, the perk level, a maximum distance and a per-attacker cooldown. It then pushes
 * the target horizontally away from the attacker with a small upward lift. Optional particles, a
 * sound and a translated action-bar message follow.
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
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Keep Distance: hitting a target within close range with a trident knocks it back.
 *
 * Uses the item in MAIN HAND.
 * Cooldown is per attacker UUID.
 */
public final class KeepDistanceRuntimeListener implements Listener {

    private static final String PERK_ID = "theosis:keep_distance";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private final LangService lang;

    /**
     * Attacker UUID mapped to the millisecond at which that attacker may trigger again; entries
     * are overwritten on each trigger and not removed here.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public KeepDistanceRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService, LangService lang) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
        this.lang = lang;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMeleeHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;

        ItemStack weapon = player.getInventory().getItemInMainHand();
        if (weapon == null || weapon.getType() != Material.TRIDENT) return;
        if (config.isPerkWorldDisabled(player.getWorld().getName())) return;
        if (config.perks().getStringList("perks.disabled_worlds")
                .contains(player.getWorld().getName())) return;

        int level = getPerkLevel(weapon);
        // The level only decides whether the perk is present; none of the settings scale with it.
        if (level <= 0) return;

        String path = "perks.registry." + PERK_ID + ".settings.";

        double maxDistance = config.perks().getDouble(path + "max_distance", 2.0);
        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 3_000L));

        double horizontalKnockback = config.perks().getDouble(path + "horizontal_knockback", 0.55);
        double verticalBoost = config.perks().getDouble(path + "vertical_boost", 0.10);

boolean playSound = config.perks().getBoolean(path + "play_sound", true);
boolean particles = config.perks().getBoolean(path + "particles", true);
boolean showActionbar = config.perks().getBoolean(path + "show_actionbar", true);

        // Distance gate
        double distance = player.getLocation().distance(target.getLocation());
        // Measures the straight-line distance between the two entity locations, so with the
        // default of 2.0 a target standing 2.5 blocks away gets no knockback.
        if (distance > maxDistance) return;

        long now = System.currentTimeMillis();

        long until = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (until > now) return;
        // The cooldown is stored before the knockback is computed, so it is spent even when the
        // direction turns out too small to use.
        cooldowns.put(player.getUniqueId(), now + cooldownMs);

        // The horizontal direction runs from attacker to target. With the target one block east
        // and the defaults, the vector becomes (0.55, 0.10, 0).
        Vector kb = target.getLocation().toVector().subtract(player.getLocation().toVector());
        kb.setY(0);
        // When the two are within 0.01 blocks horizontally, normalize would divide by almost
        // nothing, so the push is skipped.
        if (kb.lengthSquared() > 0.0001) {
            kb.normalize().multiply(horizontalKnockback);
            kb.setY(verticalBoost);
            // The target's existing velocity is scaled down to 35% before the push is added. An
            // eastward speed of 0.2 becomes 0.07, giving 0.62 in total with the default push.
            target.setVelocity(target.getVelocity().multiply(0.35).add(kb));
        }

        if (particles) {
            target.getWorld().spawnParticle(Particle.SWEEP_ATTACK, target.getLocation().add(0, 1.0, 0), 1, 0, 0, 0, 0);
        }
        if (playSound) {
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.75f, 1.15f);
        }

        if (showActionbar) {
            sendActionbar(player, "perks." + PERK_ID + ".actionbar_proc");
        }
    }

    /**
     * Sends nothing when translation returns null or text containing the "<missing:" marker, so
     * absent language keys never reach the player.
     */
    private void sendActionbar(Player p, String path) {
        String msg = lang.tr(p, path);
        if (msg == null || msg.contains("<missing:")) return;
        ActionBarCompat.send(p, msg);
    }

    /**
     * Returns the highest matching perk level, or 0 for air or when no matching entry exists.
     */
    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;
        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;
        for (PerkInstance p : perks) {
            if (PERK_ID.equalsIgnoreCase(p.perkId()) && p.level() > max) {
                max = p.level();
            }
        }
        return max;
    }
}
