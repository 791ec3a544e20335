/*
 * Lets a pillager's projectiles mark a victim and then hit that victim harder. The shooter string
 * read from the projectile's data is stored on the victim with an expiry. A later hit carrying the
 * same string before expiry multiplies the damage and clears the mark, while any other hit from a
 * known shooter replaces the mark.
 */
package draratec.theosis.modules.variants.impl;

import draratec.theosis.modules.variants.AbstractAbilityVariant;
import draratec.theosis.modules.variants.VariantService;

import org.bukkit.Particle;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.persistence.PersistentDataType;

/** First projectile marks a target; the second projectile from the same pillager consumes the bonus. */
public final class HunterPillagerVariant extends AbstractAbilityVariant {
    public HunterPillagerVariant(VariantService service) { super(service); }
    @Override public String id() { return "hunter_pillager"; }
    @Override public EntityType type() { return EntityType.PILLAGER; }

    @Override public void onProjectileDamage(EntityDamageByEntityEvent event, Projectile projectile, LivingEntity victim) {
        if (!svc.moduleEnabled() || !enabled() || !allowed(victim)) return;
        String shooter = projectile.getPersistentDataContainer().get(key("owner"), PersistentDataType.STRING);
        String marked = victim.getPersistentDataContainer().get(key("owner"), PersistentDataType.STRING);
        long now = System.currentTimeMillis();
        // A projectile with no stored shooter string neither marks the victim nor uses up a mark.
        if (shooter != null && shooter.equals(marked) && get(victim, "mark_until") > now) {
            event.setDamage(event.getDamage() * number("damage_multiplier", 1.5));
            // Both the expiry and the stored shooter are cleared, so the next hit starts a fresh
            // mark.
            put(victim, "mark_until", 0L); victim.getPersistentDataContainer().remove(key("owner"));
        } else if (shooter != null) {
            victim.getPersistentDataContainer().set(key("owner"), PersistentDataType.STRING, shooter);
            // The ticks value times 50 ms gives the expiry; for example, a value of 120 becomes
            // now + 6000.
            put(victim, "mark_until", now + ticks("mark_seconds", 6) * 50L);
            particles(victim.getLocation().add(0, 1, 0), Particle.CRIT);
        }
    }
}
