/*
 * Turns a falling mace hit by a player into a shockwave around the struck entity. onMaceHit
 * requires a mace, an allowed world, a perk level above zero and enough fall distance, then checks
 * the shockwaveActive flag and a per-player cooldown. It then damages and pushes nearby living
 * entities using settings looked up by that level. Particles and sounds play at the struck entity
 * after the loop.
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
import draratec.theosis.util.TheosisRegionOwnership;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Seismic Slam runtime.
 *
 * Implemented perk:
 * - theosis:seismic_slam
 *
 * Trigger:
 * - Main-hand item is a Mace
 * - Main hit happens while the player is falling
 *
 * Effect:
 * - Deals a splash shockwave around the impacted entity.
 */
public final class SeismicSlamRuntimeListener implements Listener {

    private static final String PERK_ID = "theosis:seismic_slam";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Player UUID to the epoch millisecond until which that player's slam stays on cooldown.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    /**
     * True while the shockwave loop is dealing splash damage.
     */
    private boolean shockwaveActive;

    public SeismicSlamRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * MONITOR priority: the hit has already been settled by other listeners, and this handler only
     * adds side effects without modifying the event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMaceHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity mainTarget)) return;

        ItemStack weapon = player.getInventory().getItemInMainHand();
        if (weapon == null || weapon.getType() != Material.MACE) return;

        if (config.isPerkWorldDisabled(player.getWorld().getName())) return;
        if (config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) return;

        // The highest level among all seismic_slam entries on the weapon; 0 means the weapon lacks
        // the perk.
        int level = getPerkLevel(weapon);
        if (level <= 0) return;

        String path = "perks.registry." + PERK_ID + ".settings.";
        // Negative configured values are floored at 0, so a negative distance makes any hit
        // qualify.
        double minFallDistance = Math.max(0D, config.perks().getDouble(path + "min_fall_distance", 1.5D));
        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 6000L));
        boolean affectPlayers = config.perks().getBoolean(path + "affect_players", false);
        boolean affectMobs = config.perks().getBoolean(path + "affect_mobs", true);
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);
        boolean particles = config.perks().getBoolean(path + "particles", true);

        // The fall distance is read at the moment of the hit, so a jump that has not yet fallen
        // far enough is ignored.
        if (player.getFallDistance() < minFallDistance) return;

        if (shockwaveActive) return;
        long now = System.currentTimeMillis();
        long until = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (until > now) return;
        // Stamped before the shockwave loop. target.damage below raises this event again with the
        // player as damager, and the shockwaveActive flag turns those nested calls away. A
        // cooldown of 0 allows every qualifying hit.
        cooldowns.put(player.getUniqueId(), now + cooldownMs);

        // The level is appended to the key, e.g. level 2 reads shockwave_radius_by_level.2. A
        // level with no key falls back to the default given here.
        double radius = getDoubleByLevel(path + "shockwave_radius_by_level.", level, 3.0D);
        double splashDamage = getDoubleByLevel(path + "splash_damage_by_level.", level, 1.5D);
        double knockback = getDoubleByLevel(path + "knockback_by_level.", level, 0.45D);

        shockwaveActive = true;
        try {
            // The query is a box with half-extents of radius, not a sphere: radius 3 covers 6
            // blocks on each axis around the target's location.
            for (Entity nearby : mainTarget.getWorld().getNearbyEntities(mainTarget.getLocation(), radius, radius, radius)) {
                if (!TheosisRegionOwnership.isOwned(nearby)) continue;
                if (!(nearby instanceof LivingEntity target)) continue;
                // The attacker is excluded, and so is the main target, which already took the
                // normal hit.
                if (target == player || target == mainTarget) continue;
                if (target instanceof Player && !affectPlayers) continue;
                if (!(target instanceof Player) && !affectMobs) continue;

                // Naming the player as the source fires a new damage event with the player as
                // damager, which the shockwaveActive flag turns away.
                target.damage(splashDamage, player);
                // Pushes the target horizontally away from the main target. Example: a target 2
                // blocks east gives (2,0,0), normalized and scaled to (0.45,0,0), then lifted to
                // (0.45,0.18,0). This is added to 35% of the target's current velocity. Targets at
                // almost the same x and z are skipped so the vector is never normalized from
                // near-zero length.
                Vector kb = target.getLocation().toVector().subtract(mainTarget.getLocation().toVector());
                kb.setY(0D);
                if (kb.lengthSquared() > 0.0001D) {
                    kb.normalize().multiply(knockback);
                    kb.setY(0.18D);
                    target.setVelocity(target.getVelocity().multiply(0.35D).add(kb));
                }
            }
        } finally {
            // Resetting in finally keeps the flag from staying true if a damage call throws, which
            // would block every later slam.
            shockwaveActive = false;
        }

        // Effects play once at the main target whether or not any nearby entity was hit.
        if (particles) {
            mainTarget.getWorld().spawnParticle(Particle.EXPLOSION, mainTarget.getLocation().add(0, 0.2D, 0), 1, 0, 0, 0, 0);
            mainTarget.getWorld().spawnParticle(Particle.DUST_PLUME, mainTarget.getLocation().add(0, 0.1D, 0), 20, 0.6D, 0.1D, 0.6D, 0.02D);
        }
        if (playSound) {
            mainTarget.getWorld().playSound(mainTarget.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.65F, 0.9F);
            // Player.playSound is heard only by the attacker, unlike the world sound above.
            player.playSound(player.getLocation(), Sound.ITEM_MACE_SMASH_GROUND_HEAVY, 0.85F, 1.0F);
        }
    }

    /**
     * Starts at 0 and keeps the largest level among entries whose id matches ignoring case.
     */
    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;
        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;
        for (PerkInstance perk : perks) {
            if (!PERK_ID.equalsIgnoreCase(perk.perkId())) continue;
            if (perk.level() > max) max = perk.level();
        }
        return max;
    }

    private double getDoubleByLevel(String base, int level, double def) {
        return config.perks().getDouble(base + level, def);
    }
}
