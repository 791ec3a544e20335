/*
 * Makes a guardian near its target warn with bubble particles and, after a delay, push each player
 * within radius() of a splash. The burst centre is read when the delayed task runs, so it follows
 * any movement the guardian makes during the warning.
 */
package draratec.theosis.modules.variants.impl;

import draratec.theosis.modules.variants.AbstractAbilityVariant;
import draratec.theosis.modules.variants.VariantService;

import org.bukkit.Particle;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

/** A delayed water burst pushes nearby players after a visible warning. */
public final class TideGuardianVariant extends AbstractAbilityVariant {
    public TideGuardianVariant(VariantService service) { super(service); }
    @Override public String id() { return "tide_guardian"; }
    @Override public EntityType type() { return EntityType.GUARDIAN; }
    @Override public boolean needsTick() { return true; }

    @Override public void onTick(LivingEntity entity, long now) {
        if (!live(entity)) return;
        LivingEntity target = target(entity); if (target == null) return;
        // Squared distance is checked against the squared range, so 8 becomes 64, and the ready
        // check gates how often a warning can start.
        if (entity.getLocation().distanceSquared(target.getLocation()) > Math.pow(number("trigger_range", 8), 2) || !ready(entity, now)) return;
        particles(entity.getLocation(), Particle.BUBBLE_POP);
        later(entity, ticks("warning_seconds", 1.5), () -> {
            var center = entity.getLocation(); particles(center, Particle.SPLASH);
            players(center, radius(), player -> push(player, center, number("push_strength", 1), false));
        });
    }
}
