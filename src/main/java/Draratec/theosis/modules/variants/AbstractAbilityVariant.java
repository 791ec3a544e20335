/*
 * Base for mob variants with abilities. It reads per-variant settings from config under paths
 * built from id(), stores per-entity longs and projectile markers in persistent data under
 * plugin-scoped keys, and offers helpers that act on nearby players. Area helpers go through
 * players(), which filters with allowed() and an exact squared-distance check. Delayed and
 * repeating work goes through the scheduler and re-checks, before acting, that the mob or module
 * is still active. Subclasses supply id() and type() from Variant.
 */
package draratec.theosis.modules.variants;

import java.util.function.Consumer;

import draratec.theosis.util.NearbyEntityUtil;
import draratec.theosis.util.TheosisAttributes;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public abstract class AbstractAbilityVariant implements Variant {
	protected final VariantService svc;

	protected AbstractAbilityVariant(VariantService svc) {
		this.svc = svc;
	}

	@Override
	public boolean enabled() {
		return svc.cfgBool(path("enabled"), true);
	}

	/**
	 * Replaces the interface default of 0 with a configured value, 0.08 when unset.
	 */
	@Override
	public double chance() {
		return number("chance", 0.08);
	}

	protected final String path(String suffix) {
		return "variants." + id() + "." + suffix;
	}

	/**
	 * Non-finite config values (NaN, infinity) fall back to the default, and negatives clamp to 0,
	 * so -2 yields 0.0.
	 */
	protected final double number(String suffix, double fallback) {
		double value = svc.cfgDouble(path(suffix), fallback);
		return Double.isFinite(value) ? Math.max(0.0, value) : fallback;
	}

	/**
	 * Converts seconds to ticks at 20 per second, clamped to 1..1200: 3.0 s gives 60, 0 gives 1,
	 * and 100 s gives 1200.
	 */
	protected final int ticks(String suffix, double fallback) {
		return (int) Math.max(1, Math.min(1200, number(suffix, fallback) * 20.0));
	}

	protected final NamespacedKey key(String suffix) {
		return new NamespacedKey(svc.plugin(), id() + "_" + suffix);
	}

	protected final long get(Entity e, String suffix) {
		return e.getPersistentDataContainer().getOrDefault(key(suffix), PersistentDataType.LONG, 0L);
	}

	protected final void put(Entity e, String suffix, long value) {
		e.getPersistentDataContainer().set(key(suffix), PersistentDataType.LONG, value);
	}

	/**
	 * The cooldown length is cooldown_seconds in milliseconds, so the default of 10 s is 10000 ms,
	 * tracked under this variant's cooldown key.
	 */
	protected final boolean ready(LivingEntity e, long now) {
		return svc.cdReady(e, key("cooldown"), now, (long) (number("cooldown_seconds", 10.0) * 1000L));
	}

	/**
	 * True only while the entity still carries this variant's id and the module, this variant and
	 * its world are all active.
	 */
	protected final boolean live(LivingEntity e) {
		return svc.moduleEnabled() && enabled() && e.isValid() && !e.isDead() && !svc.isDisabledWorld(e.getWorld())
				&& id().equals(svc.getVariantId(e));
	}

	/**
	 * Players also need svc.canAffect, while other entities pass on validity and world alone.
	 */
	protected final boolean allowed(LivingEntity e) {
		return e.isValid() && !e.isDead() && !svc.isDisabledWorld(e.getWorld())
				&& (!(e instanceof Player p) || svc.canAffect(p));
	}

	protected final void effect(LivingEntity e, PotionEffectType type, int duration, int amplifier) {
		e.addPotionEffect(new PotionEffect(type, duration, amplifier, true, true, true));
	}

	protected final void particles(Location at, Particle particle) {
		at.getWorld().spawnParticle(particle, at, 18, 0.7, 0.25, 0.7, 0.02);
	}

	protected final double radius() {
		return Math.min(16.0, number("radius", 4.0));
	}

	/**
	 * Each player from NearbyEntityUtil is rechecked against the true spherical radius, so any
	 * returned beyond it is skipped.
	 */
	protected final void players(Location at, double radius, Consumer<Player> action) {
		for (Player p : NearbyEntityUtil.players(at.getWorld(), at, radius)) {
			if (allowed(p) && p.getLocation().distanceSquared(at) <= radius * radius)
				action.accept(p);
		}
	}

	/**
	 * Shoves horizontally away from at, or toward it when pull is set. Positions under 0.2 blocks
	 * apart horizontally are left alone so a near-zero vector is never normalized. Speed is capped
	 * at 1.5; a pull keeps the current vertical velocity, while a push sets a 0.25 lift.
	 */
	protected final void push(Player p, Location at, double power, boolean pull) {
		Vector delta = pull ? at.toVector().subtract(p.getLocation().toVector())
				: p.getLocation().toVector().subtract(at.toVector());
		delta.setY(0);
		if (delta.lengthSquared() < 0.04)
			return;
		p.setVelocity(delta.normalize().multiply(Math.min(1.5, power)).setY(pull ? p.getVelocity().getY() : 0.25));
	}

	/**
	 * The action is dropped if, when it fires, the mob has died, lost this variant, or the module
	 * or world was disabled.
	 */
	protected final void later(LivingEntity mob, int delay, Runnable action) {
		TheosisScheduler.entityLater(svc.plugin(), mob, () -> {
			if (live(mob))
				action.run();
		}, delay);
	}

	/**
	 * Pulses every 5 ticks after a 1-tick delay. With field_seconds 3.0 (60 ticks), elapsed runs
	 * 0, 5, ... 55, giving 12 pulses before cancelling. It also stops when its chunk unloads or
	 * the variant, module or world is disabled. Sticky fields apply 15-tick Slowness II, which
	 * outlasts the 5-tick period; other fields pull players inward.
	 */
	protected final void field(Location center, boolean sticky, Particle particle) {
		Location at = center.clone();
		// A single-element array lets the lambda keep its counter across runs.
		int[] elapsed = { 0 };
		TheosisScheduler.regionTimer(svc.plugin(), at, task -> {
			if (!svc.moduleEnabled() || !enabled() || svc.isDisabledWorld(at.getWorld())
					|| !at.getWorld().isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)
					|| elapsed[0] >= ticks("field_seconds", 3.0)) {
				task.cancel();
				return;
			}
			elapsed[0] += 5;
			particles(at, particle);
			players(at, radius(), p -> {
				if (sticky)
					effect(p, PotionEffectType.SLOWNESS, 15, 1);
				else
					push(p, at, number("pull_strength", 0.18), true);
			});
		}, 1L, 5L);
	}

	/**
	 * Returns the mob's target only if it is region-owned, allowed, in the same world and in line
	 * of sight; otherwise, and for entities that are not Mobs, it returns null.
	 */
	protected final LivingEntity target(LivingEntity mob) {
		if (mob instanceof Mob m) {
			LivingEntity t = m.getTarget();
			return t != null && TheosisRegionOwnership.isOwned(t) && allowed(t) && t.getWorld().equals(mob.getWorld())
					&& m.hasLineOfSight(t) ? t : null;
		}
		return null;
	}

	/**
	 * False when the entity has no max-health attribute; otherwise true at or below half, so 10 of
	 * 20 counts.
	 */
	protected final boolean lowHealth(LivingEntity mob) {
		AttributeInstance max = mob.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH);
		return max != null && mob.getHealth() <= max.getValue() * 0.5;
	}

	protected final void burst(LivingEntity mob, boolean fire) {
		Location at = mob.getLocation();
		particles(at, Particle.FLAME);
		players(at, radius(), p -> {
			// Damage is credited to the mob, and fire never shortens a longer burn already
			// running.
			p.damage(number("damage", 4.0), mob);
			if (fire)
				p.setFireTicks(Math.max(p.getFireTicks(), ticks("fire_seconds", 3.0)));
		});
	}

	/**
	 * Tags projectiles from an active variant mob so ownsProjectile can recognize them later.
	 */
	public void onLaunch(Projectile projectile, LivingEntity shooter) {
		if (!live(shooter))
			return;
		projectile.getPersistentDataContainer().set(key("projectile"), PersistentDataType.BYTE, (byte) 1);
	}

	public boolean ownsProjectile(Projectile projectile) {
		return projectile.getPersistentDataContainer().has(key("projectile"), PersistentDataType.BYTE);
	}

	public void onProjectileDamage(EntityDamageByEntityEvent event, Projectile projectile, LivingEntity victim) {
	}

	/**
	 * Unlike onLaunch, this stamps the shooter's UUID string without checking live().
	 */
	public void stampOwner(Projectile projectile, LivingEntity shooter) {
		projectile.getPersistentDataContainer().set(key("owner"), PersistentDataType.STRING,
				shooter.getUniqueId().toString());
	}
}
