/*
 * Makes a drowned mark its target's position with bubble particles and, after a warning delay,
 * call field on that same spot. The spot is cloned when the warning starts, so a target that moves
 * away during the delay is not followed.
 */
package draratec.theosis.modules.variants.impl;

import draratec.theosis.modules.variants.AbstractAbilityVariant;
import draratec.theosis.modules.variants.VariantService;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

public final class DepthsDrownedVariant extends AbstractAbilityVariant {
    public DepthsDrownedVariant(VariantService svc) { super(svc); }
    @Override public String id() { return "depths_drowned"; }
    @Override public EntityType type() { return EntityType.DROWNED; }
    @Override public boolean needsTick() { return true; }
    @Override public void onTick(LivingEntity mob, long now) {
        if (!live(mob)) return;
        var t = target(mob);
        // Compares squared distances, so a trigger_range of 8 gives a limit of 64. ready is
        // checked last, only once the target is in range.
        if (t == null || mob.getLocation().distanceSquared(t.getLocation()) > Math.pow(number("trigger_range", 8.0), 2) || !ready(mob, now)) return;
        Location center = t.getLocation().clone();
        particles(center, Particle.BUBBLE_POP);
        later(mob, ticks("warning_seconds", 1.5), () -> field(center, false, Particle.BUBBLE_POP));
    }
}
