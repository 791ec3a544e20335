/*
 * Makes shulker projectile hits create a field, shown with portal particles, where the victim
 * stands.
 */
package draratec.theosis.modules.variants.impl;

import draratec.theosis.modules.variants.AbstractAbilityVariant;
import draratec.theosis.modules.variants.VariantService;

import org.bukkit.Particle;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/** Projectile hits create a gravity field at the victim's location. */
public final class GravityShulkerVariant extends AbstractAbilityVariant {
    public GravityShulkerVariant(VariantService service) { super(service); }
    @Override public String id() { return "gravity_shulker"; }
    @Override public EntityType type() { return EntityType.SHULKER; }

    @Override public void onProjectileDamage(EntityDamageByEntityEvent event, Projectile projectile, LivingEntity victim) {
        // The ready check is made on the victim, not the shulker, so further hits on the same
        // victim during that wait add no new field, whichever shulker fires them.
        if (svc.moduleEnabled() && enabled() && allowed(victim) && ready(victim, System.currentTimeMillis()))
            field(victim.getLocation(), false, Particle.PORTAL);
    }
}
