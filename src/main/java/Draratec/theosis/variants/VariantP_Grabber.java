/*
 * Turns some phantoms into a "grabber" variant. register creates H and registers it for PHANTOM at
 * a fixed 0.60 chance, without reading config. When a tagged phantom damages a living entity and
 * its cooldown is ready, it takes the victim as a passenger. A repeating task then pushes the
 * phantom upward until it is 10, 15 or 20 blocks above its starting height, and ejects the victim.
 * The task also ejects early if the phantom or victim is no longer in a valid state, or after 61
 * runs.
 */
package Draratec.theosis.variants;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Phantom;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public final class VariantP_Grabber implements VariantHandler {

    public static VariantP_Grabber H;
    private static final String ID = "phantom.grabber";
    private final VariantUtil util;
    private final Plugin plugin;

    private double chance = 0.60;
    /**
     * Fifteen-second cooldown between grabs for each phantom.
     */
    private long   cdMs = 15000L;

    /**
     * Optional; when attachVisuals was never called, the ability runs without visuals.
     */
    private VariantVisuals visuals;
    public void attachVisuals(VariantVisuals v) { this.visuals = v; }

    public static void register(VariantRegistry reg, VariantUtil util, Plugin plugin) {
        H = new VariantP_Grabber(util, plugin);
        reg.register(EntityType.PHANTOM, H.chance, H);
    }
    private VariantP_Grabber(VariantUtil util, Plugin plugin) { this.util = util; this.plugin = plugin; }

    @Override public String id() { return ID; }

    @Override
    public void decorateOnSpawn(LivingEntity mob, CreatureSpawnEvent e) {
        if (!(mob instanceof Phantom p)) return;
        util.tagVariant(p, ID);
    }

    @Override
    public void onDamage(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Phantom p)) return;
        if (!util.isVariant(p, ID)) return;
        if (!(e.getEntity() instanceof LivingEntity le)) return;

        long now = System.currentTimeMillis();
        if (!util.cdReady(p, now, cdMs)) return;
        if (visuals != null) visuals.onAbility(p, ID);

        // Sube entre 10-20 bloques, luego suelta
        int[] choices = {10, 15, 20};
        // One of three heights is picked for each grab.
        final int height = choices[util.rng().nextInt(choices.length)];
        // If the passenger cannot be added, the method returns after the cooldown check and
        // visuals have already run.
        if (!p.addPassenger(le)) return;

        p.getWorld().playSound(le.getLocation(), Sound.ENTITY_PHANTOM_BITE, SoundCategory.HOSTILE, 1f, 0.6f);
        p.getWorld().spawnParticle(Particle.SMOKE, le.getLocation(), 10, 0.2, 0.2, 0.2, 0.01);

        // Ascender con pequeñas velocidades y soltar por altura
        final double startY = p.getLocation().getY();
        // The release height is measured from the phantom's Y at the moment of the grab.
        final double targetY = startY + height;

        // The task starts after 1 tick and then runs every 2 ticks.
        new BukkitRunnable() {
            int safetyTicks = 0;
            @Override public void run() {
                // Stops and ejects if the phantom is gone or dead, the victim died, or the victim
                // is no longer riding.
                if (!p.isValid() || p.isDead() || le.isDead() || !p.getPassengers().contains(le)) {
                    try { p.eject(); } catch (Throwable ignored) {}
                    cancel(); return;
                }
                double y = p.getLocation().getY();
                if (y >= targetY) {
                    try { p.eject(); } catch (Throwable ignored) {}
                    cancel(); return;
                }
                // “petit lift”: un velocity ligero hacia arriba
                p.setVelocity(new Vector(0, 0.6, 0));
                // The counter counts runs, not ticks. It trips on the 61st run, roughly 122 ticks
                // or 6 seconds after the grab, so the victim is released even if the height is
                // never reached.
                if (++safetyTicks > 60) { // tope de seguridad: 60 ejecuciones
                    try { p.eject(); } catch (Throwable ignored) {}
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 1L, 2L);
    }
}
