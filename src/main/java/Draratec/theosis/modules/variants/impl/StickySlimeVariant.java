/*
 * Makes slime hits slow the victim and clamp upward velocity through a per-tick task, so jumps
 * stay low for the same duration. The slime's death leaves a field shown with slime particles. The
 * jump_until value stops overlapping hits from starting a second clamp task.
 */
package draratec.theosis.modules.variants.impl;

import draratec.theosis.modules.variants.AbstractAbilityVariant;
import draratec.theosis.modules.variants.VariantService;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Particle;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/** Contact slows the victim and caps their jump height briefly; death creates a slime field. */
public final class StickySlimeVariant extends AbstractAbilityVariant {
    public StickySlimeVariant(VariantService service) { super(service); }
    @Override public String id() { return "sticky_slime"; }
    @Override public EntityType type() { return EntityType.SLIME; }

    @Override public void onDamageByMob(EntityDamageByEntityEvent event, LivingEntity entity, LivingEntity victim) {
        if (!svc.moduleEnabled() || !enabled() || !allowed(victim)) return;
        // Slowness is reapplied on every hit, even while a jump cap is already running.
        effect(victim, PotionEffectType.SLOWNESS, ticks("slow_seconds", 2), 1);
        int[] left = { ticks("slow_seconds", 2) };
        if (get(victim, "jump_until") > System.currentTimeMillis()) return;
        put(victim, "jump_until", System.currentTimeMillis() + left[0]*50L);
        TheosisScheduler.entityTimer(svc.plugin(), victim, task -> {
            // The task also stops early if the module or variant is turned off or the victim is no
            // longer allowed.
            if (!svc.moduleEnabled() || !enabled() || !allowed(victim) || left[0]-- <= 0) { task.cancel(); return; }
            Vector velocity = victim.getVelocity();
            // Only upward speed above 0.18 is cut; falling and small hops are left alone.
            if (velocity.getY() > .18) victim.setVelocity(velocity.setY(.18));
        }, 1L, 1L);
    }

    @Override public void onDeath(EntityDeathEvent event, LivingEntity entity) {
        field(entity.getLocation(), true, Particle.ITEM_SLIME);
    }
}
