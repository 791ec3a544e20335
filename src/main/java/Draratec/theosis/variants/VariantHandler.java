/*
 * Contract each mob variant implements. id names the variant, and decorateOnSpawn applies its
 * changes when the mob spawns. The damage, targeting, death and tick hooks default to doing
 * nothing, so a variant overrides only the events it uses.
 */
package Draratec.theosis.variants;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetEvent;

public interface VariantHandler {
    String id();
    void decorateOnSpawn(LivingEntity mob, CreatureSpawnEvent e);

    // puedes ignorar estos si no los necesitas en alguna variante:
    default void onDamage(EntityDamageByEntityEvent e) {}
    default void onTarget(EntityTargetEvent e) {}
    default void onDeath(EntityDeathEvent e) {}

    default void tick(LivingEntity mob, long nowMs) {}
}
