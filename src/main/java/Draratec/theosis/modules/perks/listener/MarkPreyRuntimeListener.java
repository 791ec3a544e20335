/*
 * Gives Glowing to a living target that a player hits while holding a trident in the main hand, at
 * most once per cooldown window for each attacker. onMeleeHit first filters the hit: the damager
 * must be a player, the held item a trident, the world enabled and the perk level above zero. It
 * then reads the perk's settings from perks.yml on every hit, checks and renews the attacker's
 * entry in the cooldown map, and applies the effect, particles and sound. getPerkLevel supplies
 * the level from the item's perk list.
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
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Mark Prey: a trident melee hit marks the target with Glowing, at most once per cooldown.
 *
 * Uses the item in MAIN HAND. Cooldown is per attacker UUID.
 */
public final class MarkPreyRuntimeListener implements Listener {

    /**
     * Compared case-insensitively with each perk id on the weapon, and also used to build the
     * settings path for this perk.
     */
    private static final String PERK_ID = "theosis:mark_prey";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Maps each attacker UUID to the epoch millisecond until which that attacker cannot mark
     * again; each mark overwrites the entry.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public MarkPreyRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * MONITOR with ignoreCancelled: only hits that went through mark the target.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMeleeHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;

        ItemStack weapon = player.getInventory().getItemInMainHand();
        if (weapon == null || weapon.getType() != Material.TRIDENT) return;
        // There are two world filters: the config service's own check, and the
        // perks.disabled_worlds list, which must match the world name exactly, case included.
        if (config.isPerkWorldDisabled(player.getWorld().getName())) return;
        if (config.perks().getStringList("perks.disabled_worlds")
                .contains(player.getWorld().getName())) return;

        int level = getPerkLevel(weapon);
        if (level <= 0) return;

        String path = "perks.registry." + PERK_ID + ".settings.";
        // At least one second of glow.
        int glowTicks = Math.max(20, config.perks().getInt(path + "glow_ticks", 100));
        // Negative values become 0, so every hit marks; settings are read on each hit rather than
        // stored in fields.
        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 8_000L));
        boolean affectPlayers = config.perks().getBoolean(path + "affect_players", false);
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);
        boolean particles = config.perks().getBoolean(path + "particles", true);

        // This check runs before the cooldown is touched, so a hit on a player that is skipped
        // here does not start the attacker's cooldown.
        if (target instanceof Player && !affectPlayers) return;

        long now = System.currentTimeMillis();
        long until = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        // With the default 8000 ms, a mark at 1000 stores 9000; a hit at 5000 returns here, and a
        // hit at 9000 passes because until is no longer greater than now.
        if (until > now) return;
        cooldowns.put(player.getUniqueId(), now + cooldownMs);

        // Ambient, no particles, with icon, like the other perk effects.
        target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, glowTicks, 0, true, false, true));

        if (particles) {
            // Ten enchanted-hit particles spread around a point one block above the target's feet.
            target.getWorld().spawnParticle(Particle.ENCHANTED_HIT, target.getLocation().add(0, 1.0, 0), 10, 0.25, 0.35, 0.25, 0.05);
        }
        if (playSound) {
            // Only the attacker hears this sound, played at the attacker's location.
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 0.8f);
        }
    }

    /**
     * Returns the highest level among the item's perks whose id matches, or 0 for an empty hand or
     * when nothing matches.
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
