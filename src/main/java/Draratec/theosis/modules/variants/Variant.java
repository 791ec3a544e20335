/*
 * Describes a mob variant by id() and type(). Its defaults report the variant enabled, give a
 * chance of 0, treat every spawn as eligible and turn ticking off with a 5-tick interval. Every
 * hook, from spawn and tick through damage, shooting and death, is an empty default, so
 * implementations override only what they use.
 */
package draratec.theosis.modules.variants;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityShootBowEvent;

public interface Variant {
	String id();

	EntityType type();

	default boolean enabled() {
		return true;
	}

	default double chance() {
		return 0;
	}

	default boolean isEligible(LivingEntity mob, CreatureSpawnEvent e) {
		return true;
	}

	default boolean needsTick() {
		return false;
	}

	default long tickIntervalTicks() {
		return 5L;
	}

	default void onSpawn(LivingEntity mob, CreatureSpawnEvent e) {
	}

	default void onTick(LivingEntity mob, long nowMs) {
	}

	default void onDamageByMob(EntityDamageByEntityEvent e, LivingEntity mob, LivingEntity victim) {
	}

	default void onMobDamaged(EntityDamageByEntityEvent e, LivingEntity mob, LivingEntity damager) {
	}

	default void onShoot(EntityShootBowEvent e, LivingEntity mob) {
	}

	default void onAnyDamage(EntityDamageEvent e, LivingEntity mob) {
	}

	default void onDeath(EntityDeathEvent e, LivingEntity mob) {
	}
}
