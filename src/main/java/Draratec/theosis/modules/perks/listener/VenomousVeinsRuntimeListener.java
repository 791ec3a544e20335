/*
 * Gives sword hits a chance to poison and slow the struck living entity, and adds manual damage
 * over time for mob types picked out by name. The constructor starts a global timer with a 20-tick
 * delay and a 20-tick period that drives tickVenoms. onHit filters by game mode, world, config and
 * the perk on the main-hand sword, and rolls a chance that depends on the level. It then applies
 * the effects on the target's scheduler and records a VenomState keyed by the target's UUID.
 * tickVenoms deals the fallback damage until that state expires or the target is gone. close()
 * cancels the timer, drops the states and unregisters the handlers.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisEffectGuard;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class VenomousVeinsRuntimeListener implements Listener, AutoCloseable {

    private static final String SOURCE_ID = "theosis:venomous_veins";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    /**
     * Holds one state per target UUID. A later proc on the same target replaces the entry, which
     * resets its expiry, its damage and its owner to the latest attacker.
     */
    private final Map<UUID, VenomState> activeVenoms = new ConcurrentHashMap<>();
    private ScheduledTask venomTask;

    public VenomousVeinsRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
        // A 20-tick period runs about once per second at 20 ticks per second, which is what lets
        // damagePerSecond be dealt once per timer run.
        this.venomTask = TheosisScheduler.globalTimer(perksModule.plugin(), this::tickVenoms, 20L, 20L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        // Only direct hits where the damager itself is a player count.
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;
        if (!canUse(player) || isWorldDisabled(player)) return;
        if (!config.perks().getBoolean("perks.registry.theosis:venomous_veins.enabled", true)) return;

        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!isSword(hand)) return;
        PerkInstance perk = findPerk(hand);
        if (perk == null) return;

        // The level is clamped to 1..3 for every lookup below, so a level 5 perk reads the level 3
        // keys and defaults.
        int level = Math.max(1, Math.min(3, perk.level()));
        String base = "perks.registry." + SOURCE_ID + ".settings.";
        // The default chance is 0.18 plus 0.08 per level above 1, giving 0.18, 0.26 and 0.34. A
        // configured value goes through chanceValue, so 26 and 0.26 mean the same thing.
        double chance = chanceValue(config.perks().getDouble(base + "proc_chance_by_level." + level, 0.18 + ((level - 1) * 0.08)));
        // nextDouble is in [0,1) and the effect proceeds only when the draw is below chance, so a
        // chance of 0 never procs and a chance of 1 always does.
        if (ThreadLocalRandom.current().nextDouble() >= chance) return;

        // Looks up the per-level key first, then the flat poison_ticks key, then uses 100 +
        // 40*level, with a floor of 20 ticks. With the defaults, level 2 gives 180 ticks, which is
        // 9 seconds.
        int poisonTicks = Math.max(20, config.perks().getInt(base + "poison_ticks_by_level." + level, config.perks().getInt(base + "poison_ticks", 100 + (level * 40))));
        int poisonAmp = Math.max(0, config.perks().getInt(base + "poison_amplifier", 0));
        // Follows the same lookup order as poison, with a default of 60 + 30*level, so level 3
        // gives 150 ticks.
        int slowTicks = Math.max(20, config.perks().getInt(base + "slowness_ticks_by_level." + level, config.perks().getInt(base + "slowness_ticks", 60 + (level * 30))));
        int slowAmp = Math.max(0, config.perks().getInt(base + "slowness_amplifier", 0));
        // The default is 1.0 plus 0.5 per poison amplifier, so amplifier 1 gives 1.5. A value of 0
        // turns the fallback damage off.
        double damagePerSecond = Math.max(0.0D, config.perks().getDouble(base + "fallback_poison_damage_per_second", 1.0D + (poisonAmp * 0.5D)));

        // The effects run on the target's own scheduler, and the target is re-checked there
        // because this hit may already have killed it.
        TheosisScheduler.entity(perksModule.plugin(), target, () -> {
            if (!target.isValid() || target.isDead()) return;
            TheosisEffectGuard.applyPotion(perksModule.plugin(), target, PotionEffectType.POISON,
                    new PotionEffect(PotionEffectType.POISON, poisonTicks, poisonAmp, true, true, true),
                    SOURCE_ID, true);
            TheosisEffectGuard.applyPotion(perksModule.plugin(), target, PotionEffectType.SLOWNESS,
                    new PotionEffect(PotionEffectType.SLOWNESS, slowTicks, slowAmp, true, true, true),
                    SOURCE_ID, true);

            if (damagePerSecond > 0.0D && needsFallbackVenom(target)) {
                // The expiry is in wall-clock time at 50 ms per tick, so 180 ticks ends 9000 ms
                // from now.
                activeVenoms.put(target.getUniqueId(), new VenomState(target, player, System.currentTimeMillis() + (poisonTicks * 50L), damagePerSecond));
            }

            target.getWorld().spawnParticle(Particle.SPORE_BLOSSOM_AIR, target.getLocation().add(0, 1.0, 0), 10, 0.35, 0.35, 0.35, 0.01);
            if (config.perks().getBoolean(base + "play_sound", true)) {
                // The sound is sent on the attacking player's scheduler because that player is a
                // different entity from the target; only that player hears it.
                TheosisScheduler.entity(perksModule.plugin(), player, () -> {
                    if (player.isOnline()) player.playSound(player.getLocation(), Sound.ENTITY_SPIDER_AMBIENT, 0.45f, 1.45f);
                });
            }
        });
    }

    private void tickVenoms() {
        if (activeVenoms.isEmpty()) return;
        // The time is read once per timer run, so expiry is judged at timer time, not when each
        // entity task executes.
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, VenomState> entry : activeVenoms.entrySet()) {
            UUID targetId = entry.getKey();
            VenomState state = entry.getValue();
            if (state == null || state.target() == null) {
                activeVenoms.remove(targetId);
                continue;
            }
            // The second callback passed to the scheduler also removes this state.
            TheosisScheduler.entity(perksModule.plugin(), state.target(), () -> {
                if (!state.target().isValid() || state.target().isDead() || now >= state.expiresAtMs()) {
                    // remove(key, value) drops only this exact state, so a newer state stored by a
                    // later hit in the meantime survives.
                    activeVenoms.remove(targetId, state);
                    return;
                }
                try {
                    // For example, health 2.5 with 1.0 per second gives 1.5, so damage is dealt;
                    // at health 1.5 the result is 0.5 and this tick deals nothing.
                    double newHealth = state.target().getHealth() - state.damagePerSecond();
                    // Like poison, the venom never deals the killing blow.
                    if (newHealth > 1.0D) {
                        // Damage is attributed to the owner when
                        // TheosisRegionOwnership.isOwned(owner) is true, and is dealt without a
                        // source otherwise.
                        if (TheosisRegionOwnership.isOwned(state.owner())) {
                            state.target().damage(state.damagePerSecond(), state.owner());
                        } else {
                            state.target().damage(state.damagePerSecond());
                        }
                    }
                } catch (Throwable ignored) {
                    // Any failure drops the state so the target is not retried every second.
                    activeVenoms.remove(targetId, state);
                }
            }, () -> activeVenoms.remove(targetId, state));
        }
    }

    private PerkInstance findPerk(ItemStack item) {
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null || perks.isEmpty()) return null;
        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null) continue;
            if (SOURCE_ID.equalsIgnoreCase(perk.perkId())) return perk;
        }
        return null;
    }

    private boolean isSword(ItemStack item) {
        // Any material whose name ends in _SWORD counts as a sword.
        return item != null && !item.getType().isAir() && item.getType().name().endsWith("_SWORD");
    }

    // Undead mobs ignore poison, so they get manual damage over time instead.
    private boolean needsFallbackVenom(LivingEntity target) {
        // Players never get fallback damage. The substring checks also catch names such as
        // ZOMBIE_VILLAGER and WITHER_SKELETON.
        if (target instanceof Player) return false;
        String type = target.getType().name();
        return type.contains("ZOMBIE") || type.contains("SKELETON") || type.contains("WITHER")
                || type.equals("DROWNED") || type.equals("HUSK") || type.equals("STRAY")
                || type.equals("PHANTOM") || type.equals("BOGGED") || type.equals("ZOGLIN");
    }

    // Values above 1 are read as percentages.
    private double chanceValue(double raw) {
        // Worked values: 0 or less becomes 0, 0.5 stays 0.5, exactly 1 stays 1, 25 becomes 0.25,
        // and 250 is capped at 1.0.
        if (raw <= 0.0D) return 0.0D;
        if (raw > 1.0D) return Math.min(1.0D, raw / 100.0D);
        return Math.min(1.0D, raw);
    }

    private boolean canUse(Player player) {
        GameMode gm = player.getGameMode();
        // Only spectator mode is excluded.
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE || gm == GameMode.CREATIVE;
    }

    private boolean isWorldDisabled(Player player) {
        String world = player.getWorld().getName();
        // Any of the three filters blocks the perk: the config service check, the shared disabled
        // list, or this perk's own worlds_blacklist.
        return config.isPerkWorldDisabled(world)
                || config.perks().getStringList("perks.disabled_worlds").contains(world)
                || config.perks().getStringList("perks.registry." + SOURCE_ID + ".worlds_blacklist").contains(world);
    }

    @Override
    public void close() {
        // Nulling the field makes a second close() skip the cancel. unregisterAll removes every
        // handler this object has registered.
        if (venomTask != null) {
            venomTask.cancel();
            venomTask = null;
        }
        activeVenoms.clear();
        HandlerList.unregisterAll(this);
    }

    private record VenomState(LivingEntity target, Player owner, long expiresAtMs, double damagePerSecond) {
    }
}
