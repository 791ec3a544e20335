/*
 * When a player in survival or adventure hits a living entity with a trident or any material
 * ending in _SPEAR that carries this perk, a chance roll may deal a fraction of the hit's final
 * damage to other living entities in a narrow horizontal line behind the target. Settings come
 * from the perks config, with optional per-level overrides. The internalDamage set marks entities
 * receiving this secondary damage, so the damage event it causes is not treated as a new hit.
 * close clears it.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.NearbyEntityUtil;

import org.bukkit.GameMode;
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

/**
 * Perk {@code theosis:piercing_gale} para tridentes y lanzas: con cierta probabilidad aplica
 * un "daño secundario" a las entidades alineadas detrás de la víctima del golpe.
 */
public final class PiercingGaleRuntimeListener implements Listener, AutoCloseable {

    /**
     * Matched case-insensitively against item perk ids and used to build config paths.
     */
    private static final String PERK_ID = "theosis:piercing_gale";

    private final ConfigService config;
    private final TheosisItemService itemService;
    /**
     * Entities currently taking secondary damage; onHit returns early for them, so a proc cannot
     * chain into further procs.
     */
    private final Set<UUID> internalDamage = ConcurrentHashMap.newKeySet();

    public PiercingGaleRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.config = config;
        this.itemService = itemService;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof LivingEntity target)) return;
        UUID targetId = target.getUniqueId();
        // remove both tests and clears the mark, so the first event for a marked entity is
        // skipped.
        if (internalDamage.remove(targetId)) return;
        if (!(event.getDamager() instanceof Player player)) return;
        if (!canUse(player)) return;
        if (isWorldDisabled(player)) return;
        if (!config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true)) return;

        ItemStack item = player.getInventory().getItemInMainHand();
        if (!isPolearm(item)) return;
        int level = getPerkLevel(item);
        // A level of 0 means the held item lacks the perk.
        if (level <= 0) return;

        String path = "perks.registry." + PERK_ID + ".settings.";
        double chance = levelDouble(path, "chance", level, 0.12D);
        // Procs when the roll is at most chance, so 0.12 procs on about 12% of hits and values of
        // 1 or more always proc.
        if (ThreadLocalRandom.current().nextDouble() > chance) return;

        double multiplier = levelDouble(path, "secondary_damage_multiplier", level, 0.35D);
        double lineRange = levelDouble(path, "line_range", level, 3.0D);
        // line_width has no per-level key and is floored at 0.2 blocks.
        double lineWidth = Math.max(0.2D, config.perks().getDouble(path + "line_width", 0.85D));
        boolean affectPlayers = config.perks().getBoolean(path + "affect_players", false);
        boolean particles = config.perks().getBoolean(path + "particles", true);
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);

        // Based on the damage after reductions; for example, 10 final damage × 0.35 gives 3.5
        // secondary damage.
        double secondaryDamage = Math.max(0.0D, event.getFinalDamage() * multiplier);
        if (secondaryDamage <= 0.0D) return;

        // The line runs horizontally from attacker to target. If the two overlap horizontally, the
        // player's flattened look direction is used instead, and nothing happens if that is
        // vertical too.
        Vector direction = target.getLocation().toVector().subtract(player.getLocation().toVector());
        direction.setY(0.0D);
        if (direction.lengthSquared() <= 0.0001D) direction = player.getLocation().getDirection();
        direction.setY(0.0D);
        if (direction.lengthSquared() <= 0.0001D) return;
        direction.normalize();

        int hitCount = 0;
        // Candidates come from a region around the target slightly wider than the line range; the
        // checks below then keep only those on the line.
        for (LivingEntity other : NearbyEntityUtil.living(target.getWorld(), target.getLocation(), lineRange + 1.0D, 2.5D, lineRange + 1.0D)) {
            if (!isValidTarget(player, target, other, affectPlayers)) continue;
            Vector rel = other.getLocation().toVector().subtract(target.getLocation().toVector());
            rel.setY(0.0D);
            double along = rel.dot(direction);
            // along is the distance ahead of the target on the line. With range 3 and width 0.85,
            // an entity 2 blocks behind and 0.5 to the side is hit, while one 1 block to the side
            // is not.
            if (along <= 0.2D || along > lineRange) continue;
            Vector closest = direction.clone().multiply(along);
            double perpendicular = rel.clone().subtract(closest).length();
            if (perpendicular > lineWidth) continue;

            // Marked before damaging so the nested damage event returns early; finally clears the
            // mark even if damage throws.
            internalDamage.add(other.getUniqueId());
            try {
                other.damage(secondaryDamage, player);
            } finally {
                internalDamage.remove(other.getUniqueId());
            }
            hitCount++;
            if (particles) {
                other.getWorld().spawnParticle(Particle.SWEEP_ATTACK, other.getLocation().add(0.0D, 1.0D, 0.0D), 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }

        if (hitCount > 0) {
            // The line effect and sound play only when at least one extra entity was hit.
            if (particles) spawnLineParticles(target, direction, lineRange);
            if (playSound) player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.8F, 1.35F);
        }
    }

    private void spawnLineParticles(LivingEntity target, Vector direction, double range) {
        // Places CRIT particles every 0.5 blocks from the target, 1 block up; a range of 3 gives 6
        // points.
        for (double d = 0.5D; d <= range; d += 0.5D) {
            target.getWorld().spawnParticle(Particle.CRIT, target.getLocation().add(direction.clone().multiply(d)).add(0.0D, 1.0D, 0.0D), 2, 0.05D, 0.05D, 0.05D, 0.01D);
        }
    }

    private boolean isValidTarget(Player owner, LivingEntity originalTarget, LivingEntity candidate, boolean affectPlayers) {
        if (owner == null || originalTarget == null || candidate == null) return false;
        if (candidate.isDead()) return false;
        if (candidate.getUniqueId().equals(owner.getUniqueId())) return false;
        if (candidate.getUniqueId().equals(originalTarget.getUniqueId())) return false;
        if (candidate instanceof ArmorStand) return false;
        if (candidate instanceof Player && !affectPlayers) return false;
        // Pets tamed by the attacking player are spared.
        if (candidate instanceof Tameable tameable && tameable.isTamed() && tameable.getOwner() != null && tameable.getOwner().getUniqueId().equals(owner.getUniqueId())) return false;
        return true;
    }

    private double levelDouble(String path, String key, int level, double fallback) {
        // Reads key_level_N first, then key, then the fallback; for example, chance at level 2
        // reads "chance_level_2", then "chance", then 0.12.
        return config.perks().getDouble(path + key + "_level_" + level, config.perks().getDouble(path + key, fallback));
    }

    private boolean canUse(Player player) {
        GameMode gm = player.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    private boolean isWorldDisabled(Player player) {
        String world = player.getWorld().getName();
        return config.isPerkWorldDisabled(world)
                || config.perks().getStringList("perks.disabled_worlds").contains(world)
                || config.perks().getStringList("perks.registry." + PERK_ID + ".worlds_blacklist").contains(world);
    }

    private boolean isPolearm(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        Material type = item.getType();
        String name = type.name();
        // Matches tridents plus any material whose enum name ends in _SPEAR.
        return type == Material.TRIDENT || name.endsWith("_SPEAR");
    }

    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;
        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;
        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null) continue;
            if (PERK_ID.equalsIgnoreCase(perk.perkId())) max = Math.max(max, perk.level());
        }
        // Takes the highest level of this perk found on the item, clamped to the range 0 to 3.
        return Math.max(0, Math.min(3, max));
    }

    @Override
    public void close() {
        internalDamage.clear();
    }
}
