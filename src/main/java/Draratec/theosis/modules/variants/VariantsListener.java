/*
 * Connects server events to the variant service and to per-variant hooks. Spawns get a variant
 * rolled, entity loads restore tick jobs, and shooting, damage, projectile launches and deaths go
 * to the hooks of the mob's stored variant. Ability variants get their projectiles stamped with
 * the shooter at launch, so later hits by those projectiles reach the same variant.
 */
package draratec.theosis.modules.variants;

import draratec.theosis.util.TheosisRegionOwnership;

import org.bukkit.entity.Creeper;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.world.EntitiesLoadEvent;

public final class VariantsListener implements Listener {

    private final VariantService svc;

    public VariantsListener(VariantService svc) {
        this.svc = svc;
    }

    /**
     * MONITOR with ignoreCancelled sees only spawns that will happen, after other listeners have
     * decided.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent e) {
        if (!(e.getEntity() instanceof LivingEntity le)) return;
        svc.tryAssignVariant(le, e);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(EntitiesLoadEvent event) {
        // Entities loaded with a stored variant get their tick tasks back here; they load after
        // their chunk, so this waits for the entities event.
        svc.scanChunk(event.getChunk());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPrime(ExplosionPrimeEvent e) {
        // A creeper stored as brute_creeper has its explosion cancelled at prime.
        if (!(e.getEntity() instanceof Creeper c)) return;
        if (!svc.hasVariant(c)) return;

        Variant v = svc.getVariant(c);
        if (v == null) return;

        if ("brute_creeper".equals(v.id())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onShoot(EntityShootBowEvent e) {
        if (!(e.getEntity() instanceof LivingEntity le)) return;
        Variant v = svc.getVariant(le);
        if (v != null) v.onShoot(e, le);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAnyDamage(EntityDamageEvent e) {
        // Hooks run only while the module is enabled and the damaged mob's variant is still
        // registered.
        if (!svc.moduleEnabled()) return;
        if (!(e.getEntity() instanceof LivingEntity le)) return;
        Variant v = svc.getVariant(le);
        if (v != null) v.onAnyDamage(e, le);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamageByEntity(EntityDamageByEntityEvent e) {
        if (!svc.moduleEnabled()) return;
        // Every registered ability variant that owns the hitting projectile reacts first,
        // regardless of who the shooter is now.
        if (e.getDamager() instanceof Projectile projectile && e.getEntity() instanceof LivingEntity target) {
            for (Variant registered : svc.registeredVariants()) {
                if (registered instanceof AbstractAbilityVariant variant && variant.ownsProjectile(projectile)) {
                    variant.onProjectileDamage(e, projectile, target);
                }
            }
        }
        // The attacker is the living damager or a projectile's living shooter, and is dropped if
        // the current region thread does not own it. The attacker's hook then runs before the
        // victim's, and each needs both a living victim and a resolved attacker.
        LivingEntity damager = null;
        if (e.getDamager() instanceof LivingEntity le) damager = le;
        else if (e.getDamager() instanceof Projectile p && p.getShooter() instanceof LivingEntity shooter) damager = shooter;
        if (damager != null && !TheosisRegionOwnership.isOwned(damager)) damager = null;
        LivingEntity victim = (e.getEntity() instanceof LivingEntity v) ? v : null;

        if (damager != null) {
            Variant v = svc.getVariant(damager);
            if (v != null && victim != null) {
                v.onDamageByMob(e, damager, victim);
            }
        }

        if (victim != null) {
            Variant v = svc.getVariant(victim);
            if (v != null && damager != null) {
                v.onMobDamaged(e, victim, damager);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLaunch(ProjectileLaunchEvent event) {
        if (!svc.moduleEnabled()) return;
        Projectile projectile = event.getEntity();
        if (!(projectile.getShooter() instanceof LivingEntity shooter)) return;
        if (!TheosisRegionOwnership.isOwned(shooter)) return;
        // Only enabled ability variants stamp their projectiles, which is how onDamageByEntity
        // later finds the owning variant; MONITOR means the launch is final.
        if (svc.getVariant(shooter) instanceof AbstractAbilityVariant variant && variant.enabled()) {
            variant.stampOwner(projectile, shooter);
            variant.onLaunch(projectile, shooter);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(EntityDeathEvent e) {
        if (!(e.getEntity() instanceof LivingEntity le)) return;
        Variant v = svc.getVariant(le);
        // The hook runs before clearing, so onDeath still sees the stored variant; clearing also
        // stops the mob's tick job.
        if (v != null) v.onDeath(e, le);
        svc.clearVariant(le);
    }
}
