/*
 * Makes a ghast fire a delayed second fireball after each large fireball it launches. The target's
 * eye position is captured at launch. After echo_delay_seconds, the echo is aimed from the ghast's
 * current eye position toward that stored point. No echo spawns when the worlds differ, when the
 * stored point is too close, or when TheosisRegionOwnership.isOwned rejects the spawn point.
 */
package draratec.theosis.modules.variants.impl;

import draratec.theosis.modules.variants.AbstractAbilityVariant;
import draratec.theosis.modules.variants.VariantService;
import draratec.theosis.util.TheosisRegionOwnership;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LargeFireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Projectile;
import org.bukkit.util.Vector;

public final class EchoGhastVariant extends AbstractAbilityVariant {
    public EchoGhastVariant(VariantService svc) { super(svc); }
    @Override public String id() { return "echo_ghast"; }
    @Override public EntityType type() { return EntityType.GHAST; }
    @Override public void onLaunch(Projectile projectile, LivingEntity shooter) {
        if (!live(shooter)) return;
        // The base launch handling runs for every projectile from a live ghast, before the
        // fireball-only echo logic.
        super.onLaunch(projectile, shooter);
        if (!(projectile instanceof LargeFireball)) return;
        var t = target(shooter);
        if (t == null || !ready(shooter, System.currentTimeMillis())) return;
        Location aim = t.getEyeLocation().clone();
        later(shooter, ticks("echo_delay_seconds", 0.8), () -> {
            Vector direction = aim.toVector().subtract(shooter.getEyeLocation().toVector());
            // A squared length below 0.01 means the stored point is less than 0.1 blocks away,
            // which is too short to normalise reliably.
            if (!aim.getWorld().equals(shooter.getWorld()) || direction.lengthSquared() < 0.01) return;
            // The echo starts two blocks ahead of the ghast's current eyes, along the line to the
            // stored point.
            Location origin = shooter.getEyeLocation().add(direction.clone().normalize().multiply(2));
            if (!TheosisRegionOwnership.isOwned(origin)) return;
            shooter.getWorld().spawn(origin, LargeFireball.class, ball -> {
                ball.setShooter(shooter);
                ball.setDirection(direction.normalize());
                // A yield of 1.0 with incendiary turned off gives an explosion that starts no
                // fire.
                ball.setYield(1.0f);
                ball.setIsIncendiary(false);
            });
        });
    }
}
