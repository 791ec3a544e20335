/*
 * Cuts incoming damage and knocks back the attacker when a player holding a trident with the
 * parry_step perk is hit shortly after landing a melee hit with it. onPlayerMeleeHit stamps the
 * time of each such hit. onPlayerDamaged checks that stamp against the parry window and a
 * per-player cooldown, scales the damage and pushes the attacker away. Only the damaged side
 * checks disabled worlds.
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
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public final class ParryStepRuntimeListener implements Listener {

    private static final String PERK_ID = "theosis:parry_step";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Milliseconds of the last trident hit per player.
     */
    private final Map<UUID, Long> lastTridentHitAt = new ConcurrentHashMap<>();
    /**
     * Holds the time each player's cooldown ends, not when it began.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public ParryStepRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * Only uncancelled hits arm the parry window, and the stamp is taken whatever the world or
     * game mode.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMeleeHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity)) return;

        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType() != Material.TRIDENT) return;

        int level = getPerkLevel(hand);
        if (level <= 0) return;

        lastTridentHitAt.put(player.getUniqueId(), System.currentTimeMillis());
    }

    /**
     * HIGHEST lets the changed damage be set before MONITOR listeners see the event.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerDamaged(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (config.isPerkWorldDisabled(player.getWorld().getName())
                || config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) return;

        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType() != Material.TRIDENT) return;

        int level = getPerkLevel(hand);
        if (level <= 0) return;

        String path = "perks.registry.theosis:parry_step.settings.";
        // All values are clamped to be non-negative; a damage_multiplier of 0 removes the damage,
        // and one above 1 would raise it.
        long parryWindowMs = Math.max(0L, config.perks().getLong(path + "parry_window_ms", 500L));
        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 18_000L));
        double damageMultiplier = Math.max(0.0D, config.perks().getDouble(path + "damage_multiplier", 0.85D));
        double knockbackStrength = Math.max(0.0D, config.perks().getDouble(path + "knockback_strength", 0.45D));
        boolean affectProjectiles = config.perks().getBoolean(path + "affect_projectiles", true);
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);
        boolean particles = config.perks().getBoolean(path + "particles", true);

        // A stamp of 0 means the player never armed a parry. With a hit at 1000 ms and a 500 ms
        // window, damage at 1400 ms parries (400 ≤ 500) and damage at 1600 ms does not (600 >
        // 500).
        long lastHit = lastTridentHitAt.getOrDefault(player.getUniqueId(), 0L);
        long now = System.currentTimeMillis();
        if (lastHit <= 0L || now - lastHit > parryWindowMs) return;

        long until = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (until > now) return;

        // Damagers that are neither living nor fired by a living shooter end here; a projectile
        // with affect_projectiles off returns before the cooldown is used.
        Entity source = event.getDamager();
        LivingEntity attacker = resolveAttacker(source);
        if (attacker == null) return;
        if (source instanceof Projectile && !affectProjectiles) return;

        // The cooldown starts before the effects; the default multiplier turns 10 damage into 8.5.
        cooldowns.put(player.getUniqueId(), now + cooldownMs);
        event.setDamage(event.getDamage() * damageMultiplier);

        // Horizontal direction from the defender to the attacker, with Y zeroed so height
        // differences don't tilt it. When both share the same spot (length squared ≤ 0.0001), no
        // push is given. Otherwise it is scaled to knockback_strength with a 0.08 lift, and the
        // attacker's own velocity is damped to 35% first. For projectiles this pushes the shooter.
        Vector kb = attacker.getLocation().toVector().subtract(player.getLocation().toVector());
        kb.setY(0);
        if (kb.lengthSquared() > 0.0001D) {
            kb.normalize().multiply(knockbackStrength);
            kb.setY(0.08D);
            attacker.setVelocity(attacker.getVelocity().multiply(0.35D).add(kb));
        }

        if (particles) {
            // Particles are spawned into the world at chest height, while the sounds below play
            // only for the defending player.
            player.getWorld().spawnParticle(Particle.SWEEP_ATTACK, player.getLocation().add(0, 1.0D, 0), 1, 0D, 0D, 0D, 0D);
            player.getWorld().spawnParticle(Particle.CRIT, player.getLocation().add(0, 1.0D, 0), 8, 0.2D, 0.25D, 0.2D, 0.01D);
        }
        if (playSound) {
            player.playSound(player.getLocation(), Sound.ITEM_SHIELD_BLOCK, 0.85f, 1.25f);
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.65f, 1.15f);
        }
    }

    private LivingEntity resolveAttacker(Entity source) {
        if (source instanceof LivingEntity living) {
            return living;
        }
        if (source instanceof Projectile projectile && projectile.getShooter() instanceof LivingEntity shooter) {
            return shooter;
        }
        return null;
    }

    /**
     * Returns the highest level among entries matching the perk id, ignoring case, or 0 for air or
     * no match.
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
