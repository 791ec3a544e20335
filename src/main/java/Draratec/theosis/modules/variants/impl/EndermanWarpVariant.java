/*
 * Gives enderman attacks on players a chance to warp the victim to a nearby safe spot. A hit must
 * pass the affectability check, then a per-enderman cooldown, then a random roll, and only then is
 * a destination looked up. Portal particles bracket the teleport, and a teleport sound plays at
 * the player's final location.
 */
package draratec.theosis.modules.variants.impl;

import draratec.theosis.modules.variants.Variant;
import draratec.theosis.modules.variants.VariantService;
import draratec.theosis.util.TheosisTeleport;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public final class EndermanWarpVariant implements Variant {
    private final VariantService svc;
    /**
     * Cooldown key passed to cdReady together with the attacking enderman.
     */
    private final NamespacedKey CD;

    public EndermanWarpVariant(VariantService svc){
        this.svc = svc;
        this.CD = new NamespacedKey(svc.plugin(), "v_enderman_warp_cd");
    }

    @Override public String id(){ return "enderman_warp"; }
    @Override public EntityType type(){ return EntityType.ENDERMAN; }
    @Override public boolean enabled(){ return svc.cfgBool("variants.enderman_warp.enabled", true); }
    @Override public double chance(){ return svc.cfgDouble("variants.enderman_warp.chance", 0.02); }

    @Override
    public void onDamageByMob(EntityDamageByEntityEvent e, LivingEntity mob, LivingEntity victim) {
        if (!(mob instanceof Enderman)) return;

        // Only player victims can be warped; hits on other mobs do nothing.
        if (victim instanceof Player p) {
            if (!svc.canAffect(p)) return;

            long now = System.currentTimeMillis();
            long cd = svc.cfgInt("variants.enderman_warp.cooldown_ms", 6000);
            if (!svc.cdReady(mob, CD, now, cd)) return;

            double proc = svc.cfgDouble("variants.enderman_warp.teleport_chance", 0.30);
            // nextDouble returns a value in [0, 1), so with the default 0.30 the warp goes ahead
            // on about 30% of the hits that got this far, and a setting of 1 or more always
            // passes.
            if (svc.rng().nextDouble() > proc) return;

            int range = svc.cfgInt("variants.enderman_warp.range", 10);
            Location safe = svc.findSafe(p.getLocation(), 18, range);
            // If no safe spot is found within range, there are no particles, no teleport and no
            // sound.
            if (safe == null) return;

            // portal puff at origin
            p.getWorld().spawnParticle(
                    Particle.PORTAL,
                    p.getLocation().add(0, 1.0, 0),
                    30, 0.6, 0.8, 0.6, 0.02
            );

            // do the teleport
            TheosisTeleport.teleport(p, safe);

            // portal puff at destination
            p.getWorld().spawnParticle(
                    Particle.PORTAL,
                    p.getLocation().add(0, 1.0, 0),
                    30, 0.6, 0.8, 0.6, 0.02
            );

            // Played at the player's location as read after the teleport call.
            p.getWorld().playSound(
                    p.getLocation(),
                    Sound.ENTITY_ENDERMAN_TELEPORT,
                    SoundCategory.HOSTILE,
                    1f, 1f
            );
        }
    }
}
