/*
 * Adds a chance-based bleed to trident melee hits, run from the monitor pass of each entity-damage
 * event. A hit has to pass several gates in order: the attacker is a player and the victim is a
 * living entity, the main-hand item is a trident carrying the perk, the world is allowed, the
 * victim type is enabled, the attacker's cooldown has passed, the chance roll succeeds and the
 * victim has no bleed already running. On a proc it records the attacker cooldown and the victim's
 * bleed end time in shared maps. It then schedules a fixed number of delayed damage ticks on the
 * victim.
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
import draratec.theosis.util.TheosisScheduler;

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
 * Impale: chance to apply a short bleed (damage over time) on melee hit with a trident.
 *
 * Notes:
 * - Uses the item in MAIN HAND.
 * - Cooldown is per attacker UUID.
 * - Bleed is per victim UUID (prevents stacking on the same target).
 */
public final class ImpaleRuntimeListener implements Listener {

    /**
     * Matched case-insensitively against perk IDs on the weapon, and used to build every config
     * key read below.
     */
    private static final String PERK_ID = "theosis:impale";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Attacker UUID mapped to the epoch-millisecond time before which that attacker cannot proc
     * again; each proc overwrites the entry and nothing here removes it.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * While a victim's stored time is in the future, no attacker can start another bleed on it.
     */
    private final Map<UUID, Long> activeBleeds = new ConcurrentHashMap<>(); // victim -> endMs

    public ImpaleRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * MONITOR with ignoreCancelled runs after the other handlers and only for hits that stayed
     * uncancelled; the event itself is never modified.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMeleeHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;

        ItemStack weapon = player.getInventory().getItemInMainHand();
        if (weapon == null || weapon.getType() != Material.TRIDENT) return;
        if (config.isPerkWorldDisabled(player.getWorld().getName())) return;
        if (config.perks().getStringList("perks.disabled_worlds")
                .contains(player.getWorld().getName())) return;

        if (!config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true)) return;

        int level = getPerkLevel(weapon);
        if (level <= 0) return;

        String path = "perks.registry." + PERK_ID + ".settings.";

        double procChance = config.perks().getDouble(path + "proc_chance", 0.20);
        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 14_000L));

        // Config values below these floors are raised, so there is always at least one tick, an
        // interval of at least one tick, and no negative damage.
        int bleedTicksPerProc = Math.max(1, config.perks().getInt(path + "bleed_ticks", 3));
        double bleedDamage = Math.max(0.0, config.perks().getDouble(path + "bleed_damage", 1.0));
        long intervalTicks = Math.max(1L, config.perks().getLong(path + "interval_ticks", 20L));

        boolean affectPlayers = config.perks().getBoolean(path + "affect_players", false);
        boolean affectMobs = config.perks().getBoolean(path + "affect_mobs", true);

boolean playSound = config.perks().getBoolean(path + "play_sound", true);
boolean particles = config.perks().getBoolean(path + "particles", true);

        // Target filtering
        if (target instanceof Player && !affectPlayers) {
            return;
        }
        if (!(target instanceof Player) && !affectMobs) {
            return;
        }

        long now = System.currentTimeMillis();

        // Attacker cooldown
        long until = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        // A future cooldown ends the attempt before the roll. The roll then compares
        // Math.random(), which lies in [0,1), with procChance, so 0.20 passes about one hit in
        // five and any value of 1 or more always passes.
        if (until > now) return;

        // Proc roll
        if (Math.random() > procChance) return;

        // Prevent stacking bleed on same target
        UUID targetId = target.getUniqueId();
        long activeUntil = activeBleeds.getOrDefault(targetId, 0L);
        if (activeUntil > now) return;

        // Both deadlines are written before any bleed tick is scheduled, so further hits inside
        // those windows cannot start an overlapping bleed.
        cooldowns.put(player.getUniqueId(), now + cooldownMs);
        // With the defaults this is 3 ticks × 20 interval × 50 ms = 3000 ms plus a 250 ms margin,
        // so the guard outlasts the last tick, which fires 60 game ticks after the proc.
        activeBleeds.put(targetId, now + (bleedTicksPerProc * intervalTicks * 50L) + 250L);

if (playSound) {
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_HURT_SWEET_BERRY_BUSH, 0.8f, 0.95f);
        }
        if (particles) {
            target.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR,
                    target.getLocation().add(0, 1.0, 0), 10, 0.25, 0.35, 0.25, 0.01);
        }

        // Schedule bleed ticks
        for (int i = 1; i <= bleedTicksPerProc; i++) {
            int tickIndex = i;
            // The delay is intervalTicks * i, so the default ticks fire at 20, 40 and 60 game
            // ticks, and each task captures the same attacker and victim.
            TheosisScheduler.entityLater(perksModule.plugin(), target, () -> {
                // A dead or removed victim only skips this tick; later tasks run their own check.
                // Otherwise damage is dealt with the attacker as the source.
                if (!target.isValid() || target.isDead()) return;

                // Apply damage with the attacker as source
                target.damage(bleedDamage, player);

                if (particles) {
                    target.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR,
                            target.getLocation().add(0, 1.0, 0), 6, 0.2, 0.25, 0.2, 0.01);
                }
                // The closing hurt sound plays only on the final tick index, not on every tick.
                if (playSound && tickIndex == bleedTicksPerProc) {
                    target.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_HURT,
                            0.55f, 1.35f);
                }
            }, intervalTicks * i);
        }
    }

    /**
     * Returns the highest level among matching perk entries, or 0 for air or when no entry
     * matches. Callers use it only as a greater-than-zero gate.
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
