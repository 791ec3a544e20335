/*
 * Sends a vindicator into a one-time fury when its health is low while it has a target. The tick
 * hook sets a triggered flag, records when the fury ends, grants speed and schedules slowness for
 * afterwards. The damage hook reads that end time to scale melee damage while the fury lasts.
 */
package draratec.theosis.modules.variants.impl;

import draratec.theosis.modules.variants.AbstractAbilityVariant;
import draratec.theosis.modules.variants.VariantService;

import org.bukkit.Particle;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.potion.PotionEffectType;

/** At low health gains speed and bonus melee damage for a while, then is slowed. */
public final class FuriousVindicatorVariant extends AbstractAbilityVariant {
    public FuriousVindicatorVariant(VariantService service) { super(service); }
    @Override public String id() { return "furious_vindicator"; }
    @Override public EntityType type() { return EntityType.VINDICATOR; }
    @Override public boolean needsTick() { return true; }

    @Override public void onTick(LivingEntity entity, long now) {
        if (!live(entity)) return;
        LivingEntity target = target(entity); if (target == null) return;
        // The triggered flag is never reset here, so fury happens once per vindicator.
        if (lowHealth(entity) && get(entity, "triggered") == 0) {
            put(entity, "triggered", 1);
            int seconds = ticks("fury_seconds", 5);
            // The ticks value is turned into milliseconds at 50 ms per tick; for example, 100
            // gives now + 5000.
            put(entity, "fury_until", now + seconds * 50L);
            effect(entity, PotionEffectType.SPEED, seconds, 1);
            particles(entity.getLocation(), Particle.ANGRY_VILLAGER);
            later(entity, seconds, () -> effect(entity, PotionEffectType.SLOWNESS, ticks("recovery_seconds", 3), 1));
        }
    }

    @Override public void onDamageByMob(EntityDamageByEntityEvent event, LivingEntity entity, LivingEntity victim) {
        // Compared against wall-clock milliseconds, matching how fury_until was stored.
        if (svc.moduleEnabled() && enabled() && allowed(victim) && get(entity, "fury_until") > System.currentTimeMillis())
            event.setDamage(event.getDamage() * number("damage_multiplier", 1.5));
    }
}
