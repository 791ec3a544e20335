/*
 * Makes a blaze that reaches low health while it has a target flare with flame particles, then,
 * after a warning delay, release a burst and take extra damage for a while. The tick hook
 * schedules the burst and writes vulnerable_until, and the any-damage hook reads that value to
 * scale all incoming damage.
 */
package draratec.theosis.modules.variants.impl;

import draratec.theosis.modules.variants.AbstractAbilityVariant;
import draratec.theosis.modules.variants.VariantService;

import org.bukkit.Particle;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageEvent;

/** Warning burst at low health is followed by a vulnerable period. */
public final class OverchargedBlazeVariant extends AbstractAbilityVariant {
    public OverchargedBlazeVariant(VariantService service) { super(service); }
    @Override public String id() { return "overcharged_blaze"; }
    @Override public EntityType type() { return EntityType.BLAZE; }
    @Override public boolean needsTick() { return true; }

    @Override public void onTick(LivingEntity entity, long now) {
        if (!live(entity)) return;
        LivingEntity target = target(entity);
        if (target == null) return;
        // Once set, the flag stays set, so each blaze does this only once.
        if (lowHealth(entity) && get(entity, "triggered") == 0) {
            put(entity, "triggered", 1); particles(entity.getLocation(), Particle.FLAME);
            later(entity, ticks("warning_seconds", 1.5), () -> {
                burst(entity, true);
                // The clock is read when the delayed task runs, so the window starts at the burst
                // rather than at the trigger.
                put(entity, "vulnerable_until", System.currentTimeMillis() + ticks("recovery_seconds", 4) * 50L);
            });
        }
    }

    @Override public void onAnyDamage(EntityDamageEvent event, LivingEntity entity) {
        if (svc.moduleEnabled() && enabled() && !svc.isDisabledWorld(entity.getWorld())
                && get(entity, "vulnerable_until") > System.currentTimeMillis())
            event.setDamage(event.getDamage() * number("vulnerability_multiplier", 1.5));
    }
}
