/*
 * When a survival or adventure player who holds a trident or spear with the guardian thrust perk
 * is hit by a living attacker, the handler cuts the damage by a configured fraction and pushes
 * nearby living entities away. Every setting is read from the perks config on each hit, and a
 * per-level key wins over the flat key. A per-player cooldown map decides when the perk may
 * trigger again, and close() empties it.
 */
package draratec.theosis.modules.perks.listener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.NearbyEntityUtil;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public final class GuardianThrustRuntimeListener implements Listener, AutoCloseable {
    private static final String PERK_ID = "theosis:guardian_thrust";

    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Maps a player UUID to the epoch millisecond when the perk may trigger again; a player with
     * no entry reads as 0, which means ready.
     */
    private final Map<UUID, Long> cooldownUntil = new ConcurrentHashMap<>();

    public GuardianThrustRuntimeListener(PerksModule module, ConfigService config, TheosisItemService itemService) {
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * HIGHEST priority runs after lower-priority handlers, so the reduction applies to the damage
     * they have already set; cancelled hits are skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamaged(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!canUse(player)) return;
        if (isWorldDisabled(player)) return;

        // The enabled flag defaults to true, so a missing key leaves the perk on.
        if (!config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true)) return;

        String base = "perks.registry." + PERK_ID + ".settings.";
        boolean affectPlayers = config.perks().getBoolean(base + "affect_players", false);

        if (!(event.getDamager() instanceof LivingEntity attacker)) return;
        // A player attacker only triggers the perk when affect_players is set, and that key
        // defaults to false.
        if (attacker instanceof Player && !affectPlayers) return;

        ItemStack weapon = player.getInventory().getItemInMainHand();
        if (!isPolearm(weapon)) return;

        // getPerkLevel caps the result at 3, so at most three distinct "_level_<n>" keys are
        // looked up.
        int level = getPerkLevel(weapon);
        if (level <= 0) return;

        long now = System.currentTimeMillis();
        long activeUntil = cooldownUntil.getOrDefault(player.getUniqueId(), 0L);
        if (now < activeUntil) return;

        long cooldownMs = Math.max(0, levelLong(base, "cooldown_ms", level, 18000L));
        // The cooldown is recorded before any effect runs, so a single trigger uses it up; a
        // cooldown of 0 lets every hit trigger.
        cooldownUntil.put(player.getUniqueId(), now + cooldownMs);

        // The reduction is capped at 0.85, so at least 15% of the damage still lands; with the
        // default 0.20, a 10-damage hit becomes 8.
        double reduction = clamp(levelDouble(base, "damage_reduction", level, 0.20D), 0.0D, 0.85D);
        // clamp applies the 0.5 floor last, so a max_radius_cap set below 0.5 still gives a radius
        // of 0.5.
        double radius = clamp(levelDouble(base, "radius", level, 2.5D), 0.5D, config.perks().getDouble(base + "max_radius_cap", 6.0D));
        double knockback = Math.max(0.0D, levelDouble(base, "knockback", level, 1.1D));
        boolean doParticles = config.perks().getBoolean(base + "particles", true);
        boolean doSound = config.perks().getBoolean(base + "play_sound", true);

        event.setDamage(event.getDamage() * (1.0D - reduction));

        if (doSound) {
            player.getWorld().playSound(player.getLocation(), Sound.ITEM_SHIELD_BLOCK, 0.85f, 1.25f);
            player.getWorld().playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.55f, 1.45f);
        }

        if (doParticles) {
            spawnBarrier(player.getLocation().add(0, 1.0, 0), radius);
        }

        for (LivingEntity nearby : NearbyEntityUtil.living(player.getWorld(), player.getLocation(), radius, radius, radius)) {
            if (!isValidTarget(player, nearby, affectPlayers)) continue;

            Vector push = nearby.getLocation().toVector().subtract(player.getLocation().toVector());
            // Target standing on the player: push along the player's facing instead
            if (push.lengthSquared() < 0.01D) push = player.getLocation().getDirection().clone();
            // Guards against normalizing a near-zero vector; the facing fallback is a unit vector,
            // so it always passes this check.
            if (push.lengthSquared() > 0.01D) {
                push.normalize().multiply(knockback);
                // The vertical part is replaced after scaling, so only the horizontal push follows
                // the knockback value; a target 2 blocks due east with knockback 1.1 gets (1.1,
                // 0.28, 0).
                push.setY(0.28D);
                nearby.setVelocity(push);
            }
        }
    }

    /**
     * Draws 36 points spaced 10 degrees apart on a flat ring at the given height, and adds enchant
     * particles at every third point, which is 12 of them.
     */
    private void spawnBarrier(Location center, double radius) {
        if (center == null || center.getWorld() == null) return;
        int points = 36;
        for (int i = 0; i < points; i++) {
            double angle = (Math.PI * 2 * i) / points;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            Location p = center.clone().add(x, 0, z);

            spawnParticleSafe(Particle.END_ROD, p, 1, 0, 0.04, 0, 0.01);
            if (i % 3 == 0) {
                spawnParticleSafe(Particle.ENCHANT, p.clone().add(0, 0.35, 0), 2, 0.03, 0.12, 0.03, 0.01);
            }
        }
    }

    /**
     * Rules out dead entities, the owner, armor stands, players unless allowed, and pets tamed by
     * this owner.
     */
    private boolean isValidTarget(Player owner, LivingEntity target, boolean affectPlayers) {
        if (owner == null || target == null) return false;
        if (target.isDead()) return false;
        if (target.getUniqueId().equals(owner.getUniqueId())) return false;
        if (target instanceof ArmorStand) return false;
        if (target instanceof Player && !affectPlayers) return false;
        if (target instanceof Tameable t
                && t.isTamed()
                && t.getOwner() != null
                && t.getOwner().getUniqueId().equals(owner.getUniqueId())) return false;
        return true;
    }

    private void spawnParticleSafe(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        if (location == null || location.getWorld() == null) return;
        try {
            // An IllegalArgumentException from the particle call is swallowed, so a rejected
            // particle cannot abort the damage handler partway through.
            location.getWorld().spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra);
        } catch (IllegalArgumentException ignored) {
        }
    }

    private boolean isPolearm(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) return false;
        Material type = stack.getType();
        String name = type.name();
        // Matches on the material name, so any material ending in "_SPEAR" counts along with the
        // trident.
        return type == Material.TRIDENT || name.endsWith("_SPEAR");
    }

    private int getPerkLevel(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) return 0;
        int max = 0;
        for (PerkInstance perk : itemService.getPerks(stack)) {
            if (perk == null || perk.perkId() == null) continue;
            // Perk ids are compared without regard to case, and when an item has several matching
            // entries the highest level wins.
            if (!PERK_ID.equalsIgnoreCase(perk.perkId())) continue;
            max = Math.max(max, perk.level());
        }
        return Math.max(0, Math.min(3, max));
    }

    // Per-level key ("<key>_level_<n>") overrides the flat key
    private double levelDouble(String base, String key, int level, double fallback) {
        // With level 2, "radius_level_2" is read first, then "radius", then the 2.5 fallback.
        return config.perks().getDouble(base + key + "_level_" + level, config.perks().getDouble(base + key, fallback));
    }

    private long levelLong(String base, String key, int level, long fallback) {
        return config.perks().getLong(base + key + "_level_" + level, config.perks().getLong(base + key, fallback));
    }

    private boolean canUse(Player player) {
        if (player == null || !player.isOnline()) return false;
        GameMode mode = player.getGameMode();
        // Creative and spectator players never trigger the perk.
        return mode == GameMode.SURVIVAL || mode == GameMode.ADVENTURE;
    }

    private boolean isWorldDisabled(Player player) {
        String world = player.getWorld().getName();
        // The world is disabled if any of three sources lists it: the config service check, the
        // global perks list, or this perk's own blacklist.
        return config.isPerkWorldDisabled(world)
                || config.perks().getStringList("perks.disabled_worlds").contains(world)
                || config.perks().getStringList("perks.registry." + PERK_ID + ".worlds_blacklist").contains(world);
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public void close() {
        // Clearing the map means every player starts with no cooldown the next time the listener
        // is used.
        cooldownUntil.clear();
    }
}
