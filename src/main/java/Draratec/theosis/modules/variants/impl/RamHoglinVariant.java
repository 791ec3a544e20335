/*
 * Makes a hoglin whose target is within trigger range wind up and then charge along a fixed
 * horizontal line toward where the target stood. The tick hook picks the destination. The charge
 * shows the wind-up with particles and heavy slowness, then a per-tick task drives the hoglin,
 * hits each nearby player at most once and ends with recovery slowness.
 */
package draratec.theosis.modules.variants.impl;

import java.util.HashSet;
import java.util.UUID;

import draratec.theosis.modules.variants.AbstractAbilityVariant;
import draratec.theosis.modules.variants.VariantService;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/** Anchors, charges toward the current target and damages players in the line of travel. */
public final class RamHoglinVariant extends AbstractAbilityVariant {
    public RamHoglinVariant(VariantService service) { super(service); }
    @Override public String id() { return "ram_hoglin"; }
    @Override public EntityType type() { return EntityType.HOGLIN; }
    @Override public boolean needsTick() { return true; }

    @Override public void onTick(LivingEntity entity, long now) {
        if (!live(entity)) return;
        LivingEntity target = target(entity); if (target == null) return;
        // Squared distances are compared, so the default range of 8 is tested against 64 and no
        // square root is needed.
        if (entity.getLocation().distanceSquared(target.getLocation()) > Math.pow(number("trigger_range", 8), 2) || !ready(entity, now)) return;
        Location destination = target.getLocation(); charge(entity, destination);
    }

    private void charge(LivingEntity entity, Location destination) {
        Vector direction = destination.toVector().subtract(entity.getLocation().toVector()).setY(0);
        // A target less than 0.1 blocks away horizontally gives no usable direction, so there is
        // no charge.
        if (direction.lengthSquared() < .01) return;
        direction.normalize(); particles(entity.getLocation(), Particle.CLOUD);
        int warning = ticks("warning_seconds", 1); effect(entity, PotionEffectType.SLOWNESS, warning, 9);
        later(entity, warning, () -> {
            // With left at 20, the task moves the hoglin on 20 runs, then on the 21st applies
            // recovery slowness and stops. The hit set is new for each charge.
            var hit = new HashSet<UUID>(); int[] left = { ticks("charge_seconds", 1) };
            TheosisScheduler.entityTimer(svc.plugin(), entity, task -> {
                if (!live(entity)) { task.cancel(); return; }
                if (left[0]-- <= 0) { effect(entity, PotionEffectType.SLOWNESS, ticks("recovery_seconds", 3), 1); task.cancel(); return; }
                // Speed is capped at 1.5 whatever the config says, and the current vertical
                // velocity is kept so that only horizontal motion is driven.
                entity.setVelocity(direction.clone().multiply(Math.min(1.5, number("charge_speed", .8))).setY(entity.getVelocity().getY()));
                players(entity.getLocation(), 1.6, p -> { if (hit.add(p.getUniqueId())) {
                    p.damage(number("damage", 6), entity); p.setVelocity(direction.clone().multiply(number("push_strength", 1.2)).setY(.35));
                }});
            }, 1L, 1L);
        });
    }
}
