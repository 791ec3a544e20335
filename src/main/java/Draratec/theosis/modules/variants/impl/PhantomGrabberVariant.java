/*
 * Lets a phantom that hits a mob or player carry the victim upward and then drop it. After a
 * per-phantom cooldown, a lift height is picked from config and the victim is seated as a
 * passenger. A repeating task tied to the phantom then pushes it upward every other tick until it
 * reaches that height, loses its passenger or runs too long, and then it ejects the victim.
 */
package draratec.theosis.modules.variants.impl;

import java.util.List;

import draratec.theosis.modules.variants.Variant;
import draratec.theosis.modules.variants.VariantService;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.util.Vector;

public final class PhantomGrabberVariant implements Variant {
    private final VariantService svc;
    private final NamespacedKey CD;

    public PhantomGrabberVariant(VariantService svc){
        this.svc = svc;
        this.CD = new NamespacedKey(svc.plugin(), "v_phantom_grab_cd");
    }

    @Override public String id(){ return "phantom_grabber"; }
    @Override public EntityType type(){ return EntityType.PHANTOM; }
    @Override public boolean enabled(){ return svc.cfgBool("variants.phantom_grabber.enabled", true); }
    @Override public double chance(){ return svc.cfgDouble("variants.phantom_grabber.chance", 0.02); }

    @Override
    public void onDamageByMob(EntityDamageByEntityEvent e, LivingEntity mob, LivingEntity victim) {
        if (!(mob instanceof Phantom)) return;
        Phantom p = (Phantom) mob;

        // Nothing to grab without a victim.
        if (victim == null) return;

        if (victim instanceof Player) {
            // Players that canAffect rejects are not grabbed; other living victims skip this
            // check.
            if (!svc.canAffect((Player) victim)) return;
        }

        long now = System.currentTimeMillis();
        long cd = svc.cfgInt("variants.phantom_grabber.cooldown_ms", 15_000);
        if (!svc.cdReady(p, CD, now, cd)) return;

        List<String> heights = svc.cfgStringList("variants.phantom_grabber.heights");
        int h;
        try {
            // A missing or empty list, or an entry that fails to parse, falls back to 15 blocks.
            // For example, ["10", " 20 "] picks 10 or 20 at random, with trim removing the spaces.
            if (heights == null || heights.isEmpty()) throw new IllegalStateException();
            String pick = heights.get(svc.rng().nextInt(heights.size()));
            h = Integer.parseInt(pick.trim());
        } catch (Throwable ignored) {
            h = 15;
        }

        boolean ok = p.addPassenger(victim);
        // If the victim cannot be seated, there is no sound, no particles and no lift.
        if (!ok) return;

        p.getWorld().playSound(victim.getLocation(), Sound.ENTITY_PHANTOM_BITE, SoundCategory.HOSTILE, 1f, 0.7f);
        p.getWorld().spawnParticle(Particle.SMOKE, victim.getLocation(), 10, 0.2, 0.2, 0.2, 0.01);

        final double startY = p.getLocation().getY();
        // The goal is measured from the phantom's height at the moment of the grab, not from the
        // victim's.
        final double targetY = startY + h;

        // simple upward lift loop; drop when max height reached or seat invalid
        final int[] safety = { 0 };
        TheosisScheduler.entityTimer(svc.plugin(), p, task -> {
            // Ends the lift if the phantom is gone, the victim has died or the victim has
            // dismounted. Eject is wrapped so that a failing call still lets the task cancel.
            if (!p.isValid() || p.isDead() || victim.isDead() || !p.getPassengers().contains(victim)) {
                try { p.eject(); } catch (Throwable ignored) {}
                task.cancel();
                return;
            }

            if (p.getLocation().getY() >= targetY) {
                try { p.eject(); } catch (Throwable ignored) {}
                task.cancel();
                return;
            }

            // keep climbing (small steps so it feels like “lift”)
            p.setVelocity(new Vector(0, 0.6, 0));

            safety[0]++;
            if (safety[0] > 60) { // 60 * 2t = 120t ~ 6s hard safety
                try { p.eject(); } catch (Throwable ignored) {}
                task.cancel();
            }
        }, 1L, 2L);
    }
}
