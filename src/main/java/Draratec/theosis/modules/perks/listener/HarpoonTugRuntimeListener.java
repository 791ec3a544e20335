/*
 * When a trident thrown by a player damages a living entity and that trident carries the harpoon
 * tug perk, the handler may pull the target toward the shooter, slow it, and play effects.
 * Settings are read flat from the perks config, so any positive perk level behaves the same. Each
 * trigger is gated by a per-player cooldown map and then a random proc roll. The cooldown is only
 * recorded when the roll succeeds.
 */
package draratec.theosis.modules.perks.listener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Trident;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class HarpoonTugRuntimeListener implements Listener {
    private static final String PERK_ID = "theosis:harpoon_tug";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public HarpoonTugRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * MONITOR runs after every other priority, and cancelled hits are skipped; the handler never
     * changes the damage, only the target's motion and effects.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTridentHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Trident trident)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;
        if (!(trident.getShooter() instanceof Player player)) return;

        String world = player.getWorld().getName();
        if (config.isPerkWorldDisabled(world)) return;
        if (config.perks().getStringList("perks.disabled_worlds").contains(world)) return;
        if (config.perks().getStringList("perks.registry." + PERK_ID + ".worlds_blacklist").contains(world)) return;
        if (!config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true)) return;

        // The item attached to the thrown trident is preferred, and the shooter's main hand is
        // used only when that item is not a trident.
        ItemStack source = resolveSourceTrident(player, trident);
        if (source == null || source.getType() != Material.TRIDENT) return;

        int level = getPerkLevel(source);
        if (level <= 0) return;

        String base = "perks.registry." + PERK_ID + ".settings.";
        // The chance is clamped to [0, 1]; with 0.80, a roll above 0.80 (about one hit in five)
        // aborts.
        double procChance = clampChance(config.perks().getDouble(base + "proc_chance", 0.80));
        double pullStrength = Math.max(0.05, config.perks().getDouble(base + "pull_strength", 0.70));
        // Slowness is applied for at least one tick, and the pull strength below has a floor of
        // 0.05.
        int slowTicks = Math.max(1, config.perks().getInt(base + "slow_ticks", 20));
        int slowAmplifier = Math.max(0, config.perks().getInt(base + "slow_amplifier", 0));
        long cooldownMs = Math.max(0L, config.perks().getLong(base + "cooldown_ms", 7_000L));
        boolean affectPlayers = config.perks().getBoolean(base + "affect_players", true);
        boolean affectMobs = config.perks().getBoolean(base + "affect_mobs", true);
        boolean playSound = config.perks().getBoolean(base + "play_sound", true);
        boolean particles = config.perks().getBoolean(base + "particles", true);

        if (target instanceof Player && !affectPlayers) return;
        if (!(target instanceof Player) && !affectMobs) return;

        long now = System.currentTimeMillis();
        long until = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (until > now) return;
        // The roll happens after the cooldown check and before the cooldown is recorded, so a
        // failed roll costs nothing and the next hit rolls again.
        if (ThreadLocalRandom.current().nextDouble() > procChance) return;

        cooldowns.put(player.getUniqueId(), now + cooldownMs);

        // Pull the target toward the shooter's eyes with a small, bounded upward lift
        Vector pull = player.getEyeLocation().toVector().subtract(target.getLocation().toVector());
        // A target sitting exactly at the shooter's eyes has no direction to pull in, so only the
        // slowness and effects apply.
        if (pull.lengthSquared() > 0.0001D) {
            pull.normalize().multiply(pullStrength);
            // The vertical part is the scaled direction's Y plus 0.12, clamped to [0.10, 0.28]; a
            // scaled Y of -0.30 gives -0.18, which is raised to 0.10.
            double liftedY = Math.max(0.10D, Math.min(0.28D, pull.getY() + 0.12D));
            pull.setY(liftedY);
            // The target keeps 20% of its current velocity, and the pull is added on top of that.
            Vector finalVelocity = target.getVelocity().multiply(0.20D).add(pull);
            target.setVelocity(finalVelocity);
        }

        // The constructor flags make the slowness ambient with no particles or icon, and the true
        // argument lets it replace a slowness effect the target already has.
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, slowTicks, slowAmplifier, true, false, false), true);

        if (particles) {
            target.getWorld().spawnParticle(Particle.CRIT, target.getLocation().add(0, 1.0D, 0), 12, 0.25D, 0.35D, 0.25D, 0.01D);
            target.getWorld().spawnParticle(Particle.SPLASH, target.getLocation().add(0, 1.0D, 0), 8, 0.20D, 0.20D, 0.20D, 0.01D);
        }
        if (playSound) {
            player.playSound(player.getLocation(), Sound.ENTITY_FISHING_BOBBER_RETRIEVE, 0.85f, 0.95f);
            target.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_KNOCKBACK, 0.60f, 1.10f);
        }
    }

    private ItemStack resolveSourceTrident(Player player, Trident trident) {
        ItemStack fromProjectile = trident.getItem();
        if (fromProjectile != null && fromProjectile.getType() == Material.TRIDENT) {
            return fromProjectile;
        }
        ItemStack main = player.getInventory().getItemInMainHand();
        if (main != null && main.getType() == Material.TRIDENT) {
            return main;
        }
        return null;
    }

    private double clampChance(double chance) {
        if (chance < 0.0d) return 0.0d;
        return Math.min(chance, 1.0d);
    }

    private int getPerkLevel(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) return 0;

        int max = 0;
        for (PerkInstance perk : itemService.getPerks(stack)) {
            // Unlike the guardian listener, this scan keeps the highest matching level with no
            // upper cap.
            if (!PERK_ID.equalsIgnoreCase(perk.perkId())) continue;
            if (perk.level() > max) {
                max = perk.level();
            }
        }
        return max;
    }
}
