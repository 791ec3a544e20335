/*
 * Handles each melee hit in one pass, in a fixed order: trident in the main hand, world allowed,
 * perk enabled, perk level above 0, target wet, cooldown free. Only then is the bonus added.
 * Settings are read from the perks config on every hit. The cooldown map is the only state kept
 * between hits.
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

/**
 * Aqua Lance: a trident melee hit on a target standing in water or rain deals flat bonus damage,
 * limited by a per-player cooldown.
 */
public final class AquaLanceRuntimeListener implements Listener {

    private static final String PERK_ID = "theosis:aqua_lance";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Cooldown end time in epoch millis per player UUID, overwritten each time the bonus applies.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public AquaLanceRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * HIGHEST, so the bonus lands on top of what lower priorities set.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMeleeHit(EntityDamageByEntityEvent event) {
        // Only direct hits count: for a thrown trident the damager is the projectile entity, not
        // the player.
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;

        ItemStack weapon = player.getInventory().getItemInMainHand();
        if (weapon == null || weapon.getType() != Material.TRIDENT) return;
        // Two world lists can block the perk: the shared perk world list and
        // perks.disabled_worlds.
        if (config.isPerkWorldDisabled(player.getWorld().getName()) ||
            config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) {
            return;
        }

        if (!config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true)) return;

        // The level only switches the perk on; the bonus does not scale with it.
        int level = getPerkLevel(weapon);
        if (level <= 0) return;

        // A dry target gives nothing and does not start the cooldown.
        if (!target.isInWaterOrRain()) return;

        String path = "perks.registry." + PERK_ID + ".settings.";
        // Clamped to 0 or more, so the hit is never lowered.
        double bonusDamage = Math.max(0.0, config.perks().getDouble(path + "bonus_damage", 2.0));
        // A negative cooldown counts as 0, so every wet hit gets the bonus.
        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 3_000L));
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);
        boolean particles = config.perks().getBoolean(path + "particles", true);

        long now = System.currentTimeMillis();
        // With a 3000 ms cooldown, a bonus at 10000 sets 13000. A hit at 12999 is skipped, and a
        // hit at 13000 passes.
        long until = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (until > now) return;
        cooldowns.put(player.getUniqueId(), now + cooldownMs);

        // The bonus is flat: 8 damage plus the default 2 gives 10.
        event.setDamage(event.getDamage() + bonusDamage);

        if (particles) {
            target.getWorld().spawnParticle(Particle.SPLASH, target.getLocation().add(0, 1.0, 0), 16, 0.3, 0.4, 0.3, 0.1);
        }
        if (playSound) {
            player.playSound(player.getLocation(), Sound.ITEM_TRIDENT_HIT, 0.8f, 1.2f);
        }
    }

    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;
        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;
        for (PerkInstance p : perks) {
            // The highest level wins. Because max starts at 0, entries with level 0 or below are
            // ignored.
            if (PERK_ID.equalsIgnoreCase(p.perkId()) && p.level() > max) max = p.level();
        }
        return max;
    }
}
