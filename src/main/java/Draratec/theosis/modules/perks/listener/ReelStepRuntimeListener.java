/*
 * When a player hits a living target with a trident that carries theosis:reel_step, pulls the
 * target toward the player and nudges the player backward, with particle and sound feedback.
 * onMeleeHit checks the world lists, the perk level from getPerkLevel, a per-player cooldown in
 * the cooldowns map and a proc roll. It then reads the strengths from config and blends new
 * velocities into both entities.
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
import org.bukkit.util.Vector;

public final class ReelStepRuntimeListener implements Listener {
    private static final String PERK_ID = "theosis:reel_step";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    /**
     * Epoch-millisecond deadline per player. A player with no entry defaults to 0, which means
     * ready.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public ReelStepRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * Runs at MONITOR on uncancelled hits, after every other handler has had its say.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMeleeHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;

        ItemStack weapon = player.getInventory().getItemInMainHand();
        // Only a trident held in the main hand qualifies. A thrown trident's hit reports the
        // trident entity as the damager and is already rejected by the player check.
        if (weapon == null || weapon.getType() != Material.TRIDENT) return;
        if (config.isPerkWorldDisabled(player.getWorld().getName())) return;
        if (config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) return;

        int level = getPerkLevel(weapon);
        if (level <= 0) return;

        String path = "perks.registry.theosis:reel_step.settings.";
        // proc_chance is used unscaled. Math.random() is in [0,1) and a roll above the chance
        // returns, so 0.22 procs about 22% of the time and any value of 1 or more always procs.
        double procChance = config.perks().getDouble(path + "proc_chance", 0.22);
        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 5000L));
        double targetPullStrength = Math.max(0.0, config.perks().getDouble(path + "target_pull_strength", 0.20));
        double playerBackstepStrength = Math.max(0.0, config.perks().getDouble(path + "player_backstep_strength", 0.18));
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);
        boolean particles = config.perks().getBoolean(path + "particles", true);

        long now = System.currentTimeMillis();
        long until = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        // A deadline equal to now already allows a proc. The cooldown is only set after the roll
        // succeeds.
        if (until > now) return;
        if (Math.random() > procChance) return;

        cooldowns.put(player.getUniqueId(), now + cooldownMs);

        // Horizontal vector from the target to the player; zeroing Y means the pull never lifts or
        // sinks the target.
        Vector toPlayer = player.getLocation().toVector().subtract(target.getLocation().toVector());
        toPlayer.setY(0);
        // Skipped when the two are almost on the same spot, since normalizing a near-zero vector
        // would give NaN components.
        if (toPlayer.lengthSquared() > 0.0001) {
            toPlayer.normalize().multiply(targetPullStrength);
            // The target keeps 45% of its velocity and gains the pull. With the default 0.20 and
            // the target 3 blocks east of the player, it gains 0.20 westward.
            target.setVelocity(target.getVelocity().multiply(0.45).add(toPlayer));
        }

        Vector backstep = player.getLocation().getDirection().clone();
        backstep.setY(0);
        if (backstep.lengthSquared() > 0.0001) {
            backstep.normalize().multiply(-playerBackstepStrength);
            // After scaling opposite to the player's horizontal facing, Y is set to a fixed 0.06
            // for a small hop whatever the pitch, and the player keeps 70% of their velocity.
            backstep.setY(0.06);
            player.setVelocity(player.getVelocity().multiply(0.7).add(backstep));
        }

        if (particles) {
            // Particles spawn one block above the target's feet, at about body height.
            target.getWorld().spawnParticle(Particle.SWEEP_ATTACK, target.getLocation().add(0, 1, 0), 1, 0, 0, 0, 0);
            target.getWorld().spawnParticle(Particle.CRIT, target.getLocation().add(0, 1, 0), 8, 0.2, 0.25, 0.2, 0.01);
        }

        if (playSound) {
            player.playSound(player.getLocation(), Sound.ENTITY_FISHING_BOBBER_RETRIEVE, 0.75f, 1.05f);
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.60f, 1.25f);
        }
    }

    /**
     * Returns the highest level among the matching entries, or 0 if none match, rather than the
     * first match's level.
     */
    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;
        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;
        for (PerkInstance perk : perks) {
            if (PERK_ID.equalsIgnoreCase(perk.perkId()) && perk.level() > max) {
                max = perk.level();
            }
        }
        return max;
    }
}
