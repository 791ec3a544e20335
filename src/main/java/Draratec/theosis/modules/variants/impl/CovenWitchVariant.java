/*
 * Lets a witch heal one injured nearby monster at a time. On each tick after its heal_next time,
 * the witch scans living entities in a cube of radius() around it. It heals the first injured
 * monster that allowed() accepts, shows particles on both, stores the next allowed heal time and
 * stops scanning.
 */
package draratec.theosis.modules.variants.impl;

import draratec.theosis.modules.variants.AbstractAbilityVariant;
import draratec.theosis.modules.variants.VariantService;
import draratec.theosis.util.NearbyEntityUtil;
import draratec.theosis.util.TheosisAttributes;

import org.bukkit.Particle;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;

public final class CovenWitchVariant extends AbstractAbilityVariant {
    public CovenWitchVariant(VariantService svc) { super(svc); }
    @Override public String id() { return "coven_witch"; }
    @Override public EntityType type() { return EntityType.WITCH; }
    @Override public boolean needsTick() { return true; }

    @Override public void onTick(LivingEntity mob, long now) {
        if (!live(mob) || get(mob, "heal_next") > now) return;
        for (LivingEntity ally : NearbyEntityUtil.living(mob.getWorld(), mob.getLocation(), radius(), radius(), radius())) {
            if (ally == mob || !(ally instanceof Monster) || !allowed(ally)) continue;
            AttributeInstance max = ally.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH);
            if (max != null && ally.getHealth() < max.getValue()) {
                // Adds heal_amount but caps the result at max health: 18 plus 4, with a maximum of
                // 20, gives 20.
                ally.setHealth(Math.min(max.getValue(), ally.getHealth() + number("heal_amount", 4.0)));
                particles(ally.getLocation().add(0, 1, 0), Particle.HEART);
                particles(mob.getLocation().add(0, 1, 0), Particle.WITCH);
                // Converts cooldown seconds to milliseconds, so 10.0 becomes 10000. The time is
                // set only after a heal, so a witch with no injured ally keeps scanning on every
                // tick.
                put(mob, "heal_next", now + (long) (number("cooldown_seconds", 10.0) * 1000));
                return;
            }
        }
    }
}
