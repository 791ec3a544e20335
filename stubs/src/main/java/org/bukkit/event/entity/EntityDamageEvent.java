// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.event.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Map<DamageModifier, Double> modifiers = new EnumMap<>(DamageModifier.class);
    private final Map<DamageModifier, Function<? super Double, Double>> modifierFunctions = new EnumMap<>(DamageModifier.class);
    private final DamageCause cause;
    private final DamageSource damageSource;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, DamageSource damageSource, double damage) {
        super(damagee);
        this.cause = cause;
        this.damageSource = damageSource;
        modifiers.put(DamageModifier.BASE, damage);
    }

    public EntityDamageEvent(Entity damagee, DamageCause cause, DamageSource damageSource, Map<DamageModifier, Double> modifiers, Map<DamageModifier, ? extends Function<? super Double, Double>> modifierFunctions) {
        super(damagee);
        // Only BASE is checked; Bukkit also requires a modifier function for each modifier given.
        if (!modifiers.containsKey(DamageModifier.BASE)) {
            throw new IllegalArgumentException("BASE DamageModifier missing");
        }
        this.cause = cause;
        this.damageSource = damageSource;
        this.modifiers.putAll(modifiers);
        this.modifierFunctions.putAll(modifierFunctions);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public void setDamage(DamageModifier type, double damage) {
        if (!modifiers.containsKey(type)) {
            throw new UnsupportedOperationException(type + " is not applicable to " + entity);
        }
        modifiers.put(type, damage);
    }

    public double getDamage(DamageModifier type) {
        Double value = modifiers.get(type);
        return value == null ? 0.0 : value;
    }

    public boolean isApplicable(DamageModifier type) {
        return modifiers.containsKey(type);
    }

    public double getDamage() {
        return getDamage(DamageModifier.BASE);
    }

    public final double getFinalDamage() {
        double total = 0.0;
        for (double value : modifiers.values()) {
            total += value;
        }
        return total;
    }

    public void setDamage(double damage) {
        // Modifiers with a function are recomputed from the damage left after the ones before them.
        modifiers.put(DamageModifier.BASE, damage);
        double remaining = damage;
        for (DamageModifier type : DamageModifier.values()) {
            if (type == DamageModifier.BASE || !modifiers.containsKey(type)) {
                continue;
            }
            Function<? super Double, Double> function = modifierFunctions.get(type);
            if (function != null) {
                // Overwrites the stored value with the function's result and drops a handler's
                // change to it; Bukkit shifts the old value by the change in the function's output
                // and clamps at zero, so stored -3 with output -4 before and -2 now gives -2 here
                // but -1 there.
                modifiers.put(type, function.apply(remaining));
            }
            remaining += modifiers.get(type);
        }
    }

    public DamageCause getCause() {
        return cause;
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public enum DamageModifier {
        BASE,
        FREEZING,
        HARD_HAT,
        BLOCKING,
        ARMOR,
        RESISTANCE,
        MAGIC,
        ABSORPTION
    }

    public enum DamageCause {
        KILL,
        WORLD_BORDER,
        CONTACT,
        ENTITY_ATTACK,
        ENTITY_SWEEP_ATTACK,
        PROJECTILE,
        SUFFOCATION,
        FALL,
        FIRE,
        FIRE_TICK,
        MELTING,
        LAVA,
        DROWNING,
        BLOCK_EXPLOSION,
        ENTITY_EXPLOSION,
        VOID,
        LIGHTNING,
        SUICIDE,
        STARVATION,
        POISON,
        MAGIC,
        WITHER,
        FALLING_BLOCK,
        THORNS,
        DRAGON_BREATH,
        CUSTOM,
        FLY_INTO_WALL,
        HOT_FLOOR,
        CAMPFIRE,
        CRAMMING,
        DRYOUT,
        FREEZE,
        SONIC_BOOM
    }
}
