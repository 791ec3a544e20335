/*
 * Each player who qualifies gets knockback resistance and extra movement speed while blocking with
 * a shield in the off hand that carries the fortress_step perk. A repeating global timer, created
 * by start(), calls tickAll for every player and checks the config switch, game mode, world
 * blacklist, off-hand shield, blocking state and perk level. Players who pass get both modifiers
 * re-applied for their level, and all others have them stripped. Nothing runs until start() is
 * called. onQuit and close() remove the modifiers so they do not outlive the player's session or
 * the listener.
 */
package draratec.theosis.modules.perks.listener;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisAttributes;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

public final class FortressStepRuntimeListener implements Listener, AutoCloseable {

    // UUIDs fijos para poder localizar y quitar los modificadores propios
    private static final UUID KB_UUID  = UUID.fromString("f6321a9d-2f8b-4b8f-92b8-6c9e4fd11a01");
    private static final UUID SPD_UUID = UUID.fromString("f6321a9d-2f8b-4b8f-92b8-6c9e4fd11a02");

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Stays null until start() is called, and close() sets it back to null, so close() works even
     * if start() never ran.
     */
    private ScheduledTask task;

    // Jugadores modificados
    private final Set<UUID> touched = ConcurrentHashMap.newKeySet();

    public FortressStepRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    public void start() {
        // The configured tick_period is floored at 2, so 0 or 1 becomes 2, and it defaults to 5.
        // The same value is used as both the initial delay and the repeat interval.
        long period = Math.max(2L, config.perks().getLong("perks.registry.theosis:fortress_step.settings.tick_period", 5L));
        this.task = TheosisScheduler.globalTimer(perksModule.plugin(), this::tickAll, period, period);
    }

    private void tickAll() {
        // While the perk is disabled in config, every tick strips the modifiers from all players,
        // so turning it off takes effect without a restart.
        if (!config.perks().getBoolean("perks.registry.theosis:fortress_step.enabled", true)) {
            clearAll();
            return;
        }

        TheosisScheduler.players(perksModule.plugin(), p -> {
            if (!canUse(p) || isWorldDisabled(p)) {
                clearFor(p);
                return;
            }

            // ¿Offhand shield + block?
            ItemStack off = p.getInventory().getItemInOffHand();
            // Only an actively raised shield in the off hand counts. Lowering it or moving it to
            // the main hand removes the bonuses on the next tick.
            if (off == null || off.getType() != Material.SHIELD || !p.isBlocking()) {
                clearFor(p);
                return;
            }

            int level = getPerkLevel(off);
            if (level <= 0) {
                clearFor(p);
                return;
            }

            // Modifiers are rebuilt on every tick for qualifying players, so config edits to the
            // per-level values show up within one period.
            applyFor(p, level);
            touched.add(p.getUniqueId());
        });
    }

    /**
     * Any level of 2 or higher uses the level-2 values, and anything else uses the level-1 values.
     * getPerkLevel already limits the level to 1..2.
     */
    private void applyFor(Player p, int level) {
        String base = "perks.registry.theosis:fortress_step.settings.";

        double kbResistL1 = config.perks().getDouble(base + "knockback_resist_by_level.1", 0.25);
        double kbResistL2 = config.perks().getDouble(base + "knockback_resist_by_level.2", 0.40);

        double speedBonusL1 = config.perks().getDouble(base + "move_speed_bonus_by_level.1", 0.00);
        double speedBonusL2 = config.perks().getDouble(base + "move_speed_bonus_by_level.2", 0.03);

        // With the defaults, level 2 gives 0.40 knockback resistance and a 0.03 speed bonus. Level
        // 1 gives 0.25 and 0.0, so no speed modifier is added at level 1.
        double kbResist = (level >= 2) ? kbResistL2 : kbResistL1;
        double speedBonus = (level >= 2) ? speedBonusL2 : speedBonusL1;

        // clamps
        kbResist = clamp(kbResist, 0.0, 1.0);
        // A configured speed bonus of 0.5 becomes 0.25, and a negative knockback value becomes
        // 0.0, which leaves that modifier off.
        speedBonus = clamp(speedBonus, 0.0, 0.25);

        // KB resistance (modifier fijo)
        AttributeInstance kbAttr = p.getAttribute(TheosisAttributes.GENERIC_KNOCKBACK_RESISTANCE);
        if (kbAttr != null) {
            // Removing the old modifier first means last tick's copy is replaced rather than
            // stacked. This also lets a value that drops to zero leave no modifier behind.
            removeModifierSafe(kbAttr, KB_UUID);
            if (kbResist > 0.0) {
                kbAttr.addModifier(new AttributeModifier(
                        KB_UUID,
                        "theosis.fortress_step.kb_resist",
                        kbResist,
                        AttributeModifier.Operation.ADD_NUMBER
                ));
            }
        }

        // Move speed bonus (ADD_SCALAR)
        AttributeInstance spdAttr = p.getAttribute(TheosisAttributes.GENERIC_MOVEMENT_SPEED);
        if (spdAttr != null) {
            removeModifierSafe(spdAttr, SPD_UUID);
            // ADD_SCALAR adds amount times the base value, so 0.03 raises movement speed by 3% of
            // the base. The knockback modifier above uses ADD_NUMBER and adds its amount directly.
            if (speedBonus > 0.0) {
                spdAttr.addModifier(new AttributeModifier(
                        SPD_UUID,
                        "theosis.fortress_step.move_speed",
                        speedBonus,
                        AttributeModifier.Operation.ADD_SCALAR
                ));
            }
        }
    }

    /**
     * The first perk whose id matches case-insensitively decides the result, and its level is
     * clamped to 1..2. For example, 5 becomes 2 and 0 becomes 1. If reading the level throws, the
     * result is 1. The method returns 0 when no perk matches.
     */
    private int getPerkLevel(ItemStack shield) {
        var perks = itemService.getPerks(shield);
        if (perks == null || perks.isEmpty()) return 0;

        for (var pi : perks) {
            if (pi == null || pi.perkId() == null) continue;
            if ("theosis:fortress_step".equalsIgnoreCase(pi.perkId())) {
                try {
                    return Math.max(1, Math.min(2, pi.level()));
                } catch (Throwable ignored) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Removing a modifier that isn't attached finds no match and does nothing, so this can run
     * every tick for players who don't qualify.
     */
    private void clearFor(Player p) {
        if (p == null) return;

        AttributeInstance kbAttr = p.getAttribute(TheosisAttributes.GENERIC_KNOCKBACK_RESISTANCE);
        if (kbAttr != null) removeModifierSafe(kbAttr, KB_UUID);

        AttributeInstance spdAttr = p.getAttribute(TheosisAttributes.GENERIC_MOVEMENT_SPEED);
        if (spdAttr != null) removeModifierSafe(spdAttr, SPD_UUID);

        touched.remove(p.getUniqueId());
    }

    private void clearAll() {
        TheosisScheduler.players(perksModule.plugin(), this::clearFor);
        touched.clear();
    }

    /**
     * Runs at MONITOR so the bonuses are removed before the leaving player's attributes are saved.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        clearFor(event.getPlayer());
    }

    /**
     * Scans the modifiers for the first one with the given UUID and removes only that one. Any
     * exception is swallowed, which leaves the modifier in place without stopping the rest of the
     * tick.
     */
    private void removeModifierSafe(AttributeInstance attr, UUID uuid) {
        try {
            for (AttributeModifier mod : attr.getModifiers()) {
                if (mod.getUniqueId().equals(uuid)) {
                    attr.removeModifier(mod);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Offline players, and players in creative or spectator mode, fail this check and get their
     * modifiers cleared.
     */
    private boolean canUse(Player p) {
        if (p == null || !p.isOnline()) return false;
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * World names are compared case-insensitively against a blacklist that is read from config on
     * every call.
     */
    private boolean isWorldDisabled(Player p) {
        String world = p.getWorld().getName();
        for (String w : config.perks().getStringList("perks.registry.theosis:fortress_step.worlds_blacklist")) {
            if (w != null && w.equalsIgnoreCase(world)) return true;
        }
        return false;
    }

    @Override
    public void close() {
        // The timer is cancelled before clearing, so no later tick can re-apply modifiers after
        // they are removed.
        if (task != null) {
            task.cancel();
            task = null;
        }
        clearAll();
        HandlerList.unregisterAll(this);
    }
}
