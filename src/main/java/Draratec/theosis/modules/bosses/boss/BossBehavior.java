/*
 * Defines the hooks a boss kit implements. Only id and tick are required; every other hook
 * defaults to doing nothing or returning false, so a kit overrides only what it uses. The registry
 * calls each hook with its shared BossContext.
 */
package draratec.theosis.modules.bosses.boss;

import draratec.theosis.core.Rarity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

public interface BossBehavior {
    /**
     * The registry stores each kit under this id, upper-cased.
     */
    String id();

    default void onSpawn(BossContext context, LivingEntity boss, Player owner, Rarity rarity) {
    }

    void tick(BossContext context, LivingEntity boss, Mob mob, LivingEntity target, BossCooldowns cooldowns, long now, Rarity rarity);

    default void onProjectileDamage(BossContext context, Projectile projectile, LivingEntity victim) {
    }

    default void onIncomingDamage(BossContext context, LivingEntity boss, EntityDamageByEntityEvent event) {
    }

    default void onOutgoingDamage(BossContext context, LivingEntity boss, LivingEntity victim, EntityDamageByEntityEvent event) {
    }

    default void onDamaged(BossContext context, LivingEntity boss, EntityDamageEvent.DamageCause cause, double finalDamage) {
    }

    default void onMeleeAttack(BossContext context, LivingEntity boss, LivingEntity victim) {
    }

    /**
     * The registry returns this result from its playDeathSound; the default is false.
     */
    default boolean playDeathSound(BossContext context, LivingEntity boss) {
        return false;
    }

    /**
     * The registry returns this result from handleSummonDeath; the default is false.
     */
    default boolean onSummonDeath(BossContext context, LivingEntity boss, LivingEntity summon) {
        return false;
    }

    default void onDeath(BossContext context, LivingEntity boss) {
    }
}
