/*
 * Reflects a random amount of damage back onto whatever hurts a survival- or adventure-mode player
 * who wears a chestplate carrying the theosis:thorns_lite perk. onHit runs a fixed chain of gates:
 * the perk's enabled flag, game mode, three world lists, the chest perk, attacker type, a
 * per-victim cooldown and a level-based chance roll. If all pass, it computes damage from config
 * and applies it with the victim as source. The cooldown map persists across events until close
 * clears it and unregisters the listener.
 */
package draratec.theosis.modules.perks.listener;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Damageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;

public final class ThornsLiteRuntimeListener implements Listener, AutoCloseable {

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    private final Random rng = new Random();
    /**
     * An entry is written only when cooldown_ms is positive, and entries are removed only by
     * close.
     */
    private final Map<UUID, Long> nextProcAt = new ConcurrentHashMap<>(); // playerId -> next allowed proc (epoch ms)

    public ThornsLiteRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * HIGHEST priority with ignoreCancelled means this runs after lower-priority handlers and
     * skips hits they already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Player victim)) return;
        if (!config.perks().getBoolean("perks.registry.theosis:thorns_lite.enabled", true)) return;
        if (!canUse(victim)) return;
        if (isWorldDisabled(victim)) return;

        PerkInstance spec = getThornsLiteFromChest(victim);
        if (spec == null) return;

        // Levels outside 1..3 are pulled in, so a level 5 perk acts as level 3 and a level 0 perk
        // as level 1.
        int lvl = clampLevel(readLevel(spec), 1, 3);

        Entity rawDamager = e.getDamager();
        // For projectiles the shooter becomes the attacker, so a skeleton's arrow reflects onto
        // the skeleton; with no entity shooter the projectile itself is kept.
        Entity attacker = resolveAttacker(rawDamager);
        if (!(attacker instanceof org.bukkit.entity.Damageable target)) return;
        // Stops a player's own projectile from reflecting onto that player.
        if (target.getUniqueId().equals(victim.getUniqueId())) return;

        boolean affectPlayers = config.perks().getBoolean("perks.registry.theosis:thorns_lite.settings.affect_players", true);
        boolean affectMobs = config.perks().getBoolean("perks.registry.theosis:thorns_lite.settings.affect_mobs", true);
        boolean ignoreProjectiles = config.perks().getBoolean("perks.registry.theosis:thorns_lite.settings.ignore_projectiles", false);

        // Tests rawDamager rather than the resolved attacker, so only hits delivered by a
        // projectile are filtered.
        if (ignoreProjectiles && rawDamager instanceof Projectile) return;

        if (attacker instanceof Player) {
            if (!affectPlayers) return;
        } else {
            if (!affectMobs) return;
        }

        long now = System.currentTimeMillis();
        long cooldownMs = Math.max(0L, config.perks().getLong("perks.registry.theosis:thorns_lite.settings.cooldown_ms", 0L));
        // The cooldown is stamped before the chance roll, so a failed roll still uses up the
        // window; with cooldown_ms at 0 or below, no entry is kept and every hit may roll.
        if (cooldownMs > 0) {
            long next = nextProcAt.getOrDefault(victim.getUniqueId(), 0L);
            if (now < next) return;
            nextProcAt.put(victim.getUniqueId(), now + cooldownMs);
        }

        double chance = chanceForLevel(lvl);
        // nextDouble is in [0, 1), so a chance of 1.0 always passes and 0.10 procs on roughly one
        // hit in ten.
        if (rng.nextDouble() > chance) return;

        double dmgMin = config.perks().getDouble("perks.registry.theosis:thorns_lite.settings.damage_min", 1.0);
        double dmgMax = config.perks().getDouble("perks.registry.theosis:thorns_lite.settings.damage_max", 2.0);
        double levelBonus = config.perks().getDouble("perks.registry.theosis:thorns_lite.settings.damage_bonus_per_level", 0.0);

        // A max below min collapses the range to exactly dmgMin.
        if (dmgMax < dmgMin) dmgMax = dmgMin;

        // With the 1.0 and 2.0 defaults, level 3 and a bonus of 0.5, the base lands in [1.0, 2.0),
        // plus 2 × 0.5 = 1.0, giving [2.0, 3.0); a negative bonus counts as 0.
        double damage = dmgMin + (rng.nextDouble() * (dmgMax - dmgMin));
        damage += Math.max(0.0, (lvl - 1)) * Math.max(0.0, levelBonus);

        double maxReflected = config.perks().getDouble("perks.registry.theosis:thorns_lite.settings.max_reflected_damage", 1024.0);
        // A negative cap or negative config values drive the result to 0, which the next check
        // turns into no reflect.
        damage = Math.max(0.0, Math.min(damage, maxReflected));

        if (damage <= 0) return;

        // Credits the reflected damage to the victim as its source.
        target.damage(damage, victim);

        if (config.perks().getBoolean("perks.registry.theosis:thorns_lite.settings.particles", true)) {
            victim.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR,
                    victim.getLocation().add(0, 1.0, 0), 8, 0.3, 0.3, 0.3, 0.05);
        }
        if (config.perks().getBoolean("perks.registry.theosis:thorns_lite.settings.sound", true)) {
            victim.playSound(victim.getLocation(), Sound.ENCHANT_THORNS_HIT, 0.8f, 1.2f);
        }
    }

    private Entity resolveAttacker(Entity damager) {
        if (damager instanceof Projectile projectile) {
            Object shooter = projectile.getShooter();
            if (shooter instanceof Entity entityShooter) {
                return entityShooter;
            }
        }
        return damager;
    }

    private double chanceForLevel(int level) {
        // Falls back to 10/15/20 % when the list is absent or empty; the index is level - 1,
        // clamped into the list, so a two-entry list gives level 3 its second entry; each value is
        // then clamped to [0, 1].
        java.util.List<Double> chances = config.perks().getDoubleList("perks.registry.theosis:thorns_lite.settings.chance_per_level");
        if (chances == null || chances.isEmpty()) {
            chances = Arrays.asList(0.10, 0.15, 0.20);
        }

        int idx = Math.max(0, Math.min(level - 1, chances.size() - 1));
        double chance = chances.get(idx);
        return Math.max(0.0, Math.min(1.0, chance));
    }

    private PerkInstance getThornsLiteFromChest(Player player) {
        ItemStack chest = player.getInventory().getChestplate();
        if (chest == null || chest.getType().isAir()) return null;

        List<PerkInstance> perks = itemService.getPerks(chest);
        if (perks == null || perks.isEmpty()) return null;

        for (PerkInstance p : perks) {
            // Returns the first entry whose id matches case-insensitively; later duplicates are
            // ignored.
            if (p == null || p.perkId() == null) continue;
            if ("theosis:thorns_lite".equalsIgnoreCase(p.perkId())) return p;
        }
        return null;
    }

    private int readLevel(PerkInstance perk) {
        try {
            // Any Throwable from level() is treated as level 1.
            return perk.level();
        } catch (Throwable ignored) {
            return 1;
        }
    }

    private int clampLevel(int lvl, int min, int max) {
        return Math.max(min, Math.min(max, lvl));
    }

    private boolean canUse(Player player) {
        return switch (player.getGameMode()) {
            case SURVIVAL, ADVENTURE -> true;
            default -> false;
        };
    }

    private boolean isWorldDisabled(Player player) {
        String world = player.getWorld().getName();
        // A world is disabled if any of three sources lists it: the global perk-world check,
        // perks.disabled_worlds, or this perk's own worlds_blacklist.
        if (config.disabledWorlds() != null && config.isPerkWorldDisabled(world)) return true;
        if (config.perks().getStringList("perks.disabled_worlds").contains(world)) return true;
        return config.perks().getStringList("perks.registry.theosis:thorns_lite.worlds_blacklist").contains(world);
    }

    @Override
    public void close() {
        nextProcAt.clear();
        // After this, no further damage events reach this instance.
        HandlerList.unregisterAll(this);
    }
}
