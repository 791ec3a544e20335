/*
 * Adds flat bonus damage to a player's trident melee hit once the player has landed enough hits,
 * as long as the held trident carries this perk. onMeleeHit first filters on the attacker, the
 * target, the weapon, the world and the perk level. It then reads the settings fresh on every hit
 * and counts the hit for that player. Next it checks the cooldown and the target's armor. Only
 * then does it reset the count, start the cooldown and raise the damage. Both maps are keyed by
 * player UUID and keep their values between events.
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
import draratec.theosis.util.TheosisAttributes;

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

public final class PiercingTipRuntimeListener implements Listener {
    private static final String PERK_ID = "theosis:piercing_tip";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Hits counted per player since that player's last proc, summed across all targets. The count
     * is only reset by a proc.
     */
    private final Map<UUID, Integer> hitCounter = new ConcurrentHashMap<>();
    /**
     * Absolute epoch-millisecond time until which procs are blocked for each player. A missing
     * entry reads as 0, which means no cooldown.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public PiercingTipRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * HIGHEST runs after lower-priority listeners, so the bonus is added on top of any damage they
     * already set. Cancelled hits are skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMeleeHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;

        ItemStack weapon = player.getInventory().getItemInMainHand();
        if (weapon == null || weapon.getType() != Material.TRIDENT) return;

        // Ignorar todos los mundos deshabilitados globalmente
        if (config.isPerkWorldDisabled(player.getWorld().getName()) ||
            config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) {
            return;
        }

        // Any positive level enables the effect; the bonus does not scale with the level.
        int level = getPerkLevel(weapon);
        if (level <= 0) return;

        String path = "perks.registry." + PERK_ID + ".settings.";
        // Clamped to at least 1, so a setting of 0 or below makes every hit eligible.
        int hitsRequired = Math.max(1, config.perks().getInt(path + "hits_required", 4));
        double bonusDamageVsArmor = Math.max(0.0, config.perks().getDouble(path + "bonus_damage_vs_armor", 1.0));
        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 10_000L));
        boolean requireArmor = config.perks().getBoolean(path + "require_target_armor", true);
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);
        boolean particles = config.perks().getBoolean(path + "particles", true);

        UUID playerId = player.getUniqueId();
        // The hit is counted before the cooldown and armor checks, so the count keeps rising past
        // the threshold. For example, with 4 required hits and the 4th hit landing during
        // cooldown, the count becomes 5, 6 and so on, and the first later hit that is off cooldown
        // procs.
        int count = hitCounter.getOrDefault(playerId, 0) + 1;
        hitCounter.put(playerId, count);
        if (count < hitsRequired) return;

        long now = System.currentTimeMillis();
        long until = cooldowns.getOrDefault(playerId, 0L);
        if (until > now) return;

        // With require_target_armor off, unarmored targets also qualify.
        if (requireArmor && !hasArmor(target)) return;

        // The reset and the new cooldown happen only after every check passes, so a failed check
        // keeps the hit count.
        hitCounter.put(playerId, 0);
        cooldowns.put(playerId, now + cooldownMs);

        // Flat addition: 8.0 base damage with the default 1.0 bonus becomes 9.0.
        event.setDamage(event.getDamage() + bonusDamageVsArmor);

        if (particles) {
            // Particles appear about chest height (one block above the target's feet) and are
            // visible to everyone in the world.
            target.getWorld().spawnParticle(Particle.CRIT, target.getLocation().add(0, 1.0, 0), 14, 0.25, 0.35, 0.25, 0.02);
            target.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, target.getLocation().add(0, 1.0, 0), 8, 0.2, 0.25, 0.2, 0.01);
        }
        if (playSound) {
            // Only the attacker hears this sound; the trident sound on the next line plays for
            // everyone near the target.
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.8f, 0.95f);
            target.getWorld().playSound(target.getLocation(), Sound.ITEM_TRIDENT_HIT, 0.8f, 1.15f);
        }
    }

    /**
     * Treats an entity with no armor attribute as unarmored. Otherwise it requires a current armor
     * value above zero.
     */
    private boolean hasArmor(LivingEntity target) {
        if (target.getAttribute(TheosisAttributes.GENERIC_ARMOR) == null) return false;
        return target.getAttribute(TheosisAttributes.GENERIC_ARMOR).getValue() > 0.0;
    }

    /**
     * Returns the highest level among this perk's entries on the item, matching the id without
     * regard to case. Returns 0 for null, air or no matching entry.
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
