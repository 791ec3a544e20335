/*
 * Adds shield-based perks that act when a player raises a shield. Fall damage is cut while
 * blocking, and a successful block can restore hunger, clear one harmful potion effect, or knock
 * back the attacker. Sneak right-clicking with the right item starts a shelter dome. The dome runs
 * as a chain of region-scheduled pulses, one each second, each scheduling the next until its count
 * runs out. Every perk reads its level from the item and its tuning from perk settings, and clamps
 * that value before use.
 */
package draratec.theosis.modules.perks.listener;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class ShieldUtilityRuntimeListener extends NewPerkRuntimeSupport {
    public ShieldUtilityRuntimeListener(PerksModule module, ConfigService config,
                         TheosisItemService items, LangService lang) {
        super(module, config, items, lang);
    }

    /**
     * Looks only at the item being used right now, not the main hand. It returns null unless that
     * item is a shield, so every level lookup below works on the raised shield alone.
     */
    private ItemStack shield(Player p) {
        ItemStack item = p.getItemInUse();
        return item != null && item.getType() == Material.SHIELD ? item : null;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFall(EntityDamageEvent e) {
        // Runs only for positive fall damage while the player is actively blocking. HIGH priority
        // lets this run after lower-priority handlers have set the damage.
        if (!(e.getEntity() instanceof Player p) || !active(p) || !p.isBlocking()
                || e.getCause() != EntityDamageEvent.DamageCause.FALL || e.getDamage() <= 0) return;
        int level = level(shield(p), "theosis:safe_landing", p.getWorld());
        // A zero level or a false result from use stops here. The configured cooldown_ms, 20000 by
        // default, is passed to use.
        if (level == 0 || !use(p, "theosis:safe_landing", (long) setting("theosis:safe_landing", "cooldown_ms", 20000.0))) return;
        // The reduction is clamped to 0..1, so the damage can fall to zero but never become
        // negative or grow. For example, 10 fall damage with reduction 0.5 becomes 10 * (1 - 0.5)
        // = 5.
        double reduction = Math.clamp(scaled("theosis:safe_landing", "reduction", level, 0.50), 0.0, 1.0);
        e.setDamage(e.getDamage() * (1.0 - reduction));
    }

    /**
     * MONITOR priority with ignoreCancelled means this sees the final outcome of a hit that was
     * not cancelled. A negative BLOCKING modifier means the shield actually absorbed damage, so a
     * zero or missing modifier ends the handler.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlock(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Player p) || !active(p) || !p.isBlocking()
                || !e.isApplicable(EntityDamageEvent.DamageModifier.BLOCKING)
                || e.getDamage(EntityDamageEvent.DamageModifier.BLOCKING) >= 0) return;
        ItemStack shield = shield(p);
        int provision = level(shield, "theosis:provision_guard", p.getWorld());
        // Food is only topped up when below the full value of 20.
        if (provision > 0 && p.getFoodLevel() < 20
                && use(p, "theosis:provision_guard", (long) setting("theosis:provision_guard", "cooldown_ms", 12000.0))) {
            // The result is capped at 20. For example, food 15 with 2 restored gives 17, and food
            // 19 with 2 restored gives 20.
            int target = Math.min(20, p.getFoodLevel() + (int) scaled("theosis:provision_guard", "food_restored", provision, 2.0));
            // The change goes out as a FoodLevelChangeEvent so other plugins can cancel or alter
            // it. Their final value is clamped to 0..20 again before it is applied.
            FoodLevelChangeEvent food = new FoodLevelChangeEvent(p, target);
            Bukkit.getPluginManager().callEvent(food);
            if (!food.isCancelled()) p.setFoodLevel(Math.clamp(food.getFoodLevel(), 0, 20));
        }

        int purify = level(shield, "theosis:purifying_guard", p.getWorld());
        // Works only when no purifying cooldown is left. The cooldown is set only when an effect
        // is actually removed, so blocks with nothing to clear cost nothing.
        if (purify > 0 && remaining(p, "theosis:purifying_guard") == 0) {
            // Effects are checked in this array order, and the break removes only the first one
            // present on each trigger.
            for (PotionEffectType type : new PotionEffectType[]{PotionEffectType.WITHER, PotionEffectType.POISON,
                    PotionEffectType.BLINDNESS, PotionEffectType.SLOWNESS, PotionEffectType.WEAKNESS, PotionEffectType.NAUSEA}) {
                if (p.hasPotionEffect(type)) {
                    p.removePotionEffect(type);
                    cooldown(p, "theosis:purifying_guard", (long) scaled("theosis:purifying_guard", "cooldown_ms", purify, 15000.0));
                    message(p, "theosis:purifying_guard", "actionbar_proc");
                    break;
                }
            }
        }

        int repulse = level(shield, "theosis:repulsion_guard", p.getWorld());
        // Repulsion needs the player to be sneaking, a living attacker that mayAffect allows, and
        // a true result from use. Any failure ends the whole handler, which is why this perk comes
        // last.
        if (repulse <= 0 || !p.isSneaking() || !(e.getDamager() instanceof LivingEntity attacker)
                || !mayAffect(p, attacker, "theosis:repulsion_guard")
                || !use(p, "theosis:repulsion_guard", (long) setting("theosis:repulsion_guard", "cooldown_ms", 10000.0))) return;
        // Builds a flat vector from the player toward the attacker, with its vertical part zeroed.
        Vector push = attacker.getLocation().toVector().subtract(p.getLocation().toVector()).setY(0);
        // Skips the push when the two stand at almost the same horizontal spot, since normalizing
        // a near-zero vector would give unusable values.
        if (push.lengthSquared() > 0.001) {
            // The strength is clamped to 0.1..1.8 and applied horizontally. The vertical part is
            // set to 0.25 after scaling, so the lift stays fixed whatever the strength.
            push.normalize().multiply(Math.clamp(scaled("theosis:repulsion_guard", "strength", repulse, 1.10), 0.1, 1.8)).setY(0.25);
            attacker.setVelocity(push);
            effect(attacker, PotionEffectType.WEAKNESS, 60, 0);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onShelter(PlayerInteractEvent e) {
        // Ignores interactions with no hand, item use that is already denied, and every action
        // other than a right click.
        if (e.getHand() == null || e.useItemInHand() == Event.Result.DENY
                || e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Player p = e.getPlayer();
        if (!active(p) || !p.isSneaking() || level(e.getItem(), "theosis:shelter_dome", p.getWorld()) == 0) return;
        // Denying item use stops the held item's normal use once the dome handles the click. This
        // happens even when cooldown or hunger later stop the dome.
        e.setUseItemInHand(Event.Result.DENY);
        if (remaining(p, "theosis:shelter_dome") > 0) {
            cooldownMessage(p, "theosis:shelter_dome");
            return;
        }
        // The hunger cost is clamped to 1..20, so the dome always costs at least one food point.
        int cost = (int) Math.clamp(setting("theosis:shelter_dome", "hunger_cost", 4.0), 1.0, 20.0);
        if (p.getFoodLevel() < cost) {
            message(p, "theosis:shelter_dome", "actionbar_hunger");
            return;
        }
        // The cooldown starts before the food is deducted, and only once both checks have passed.
        cooldown(p, "theosis:shelter_dome", (long) setting("theosis:shelter_dome", "cooldown_ms", 90000.0));
        p.setFoodLevel(p.getFoodLevel() - cost);
        // Saturation is lowered to at most the new food level, so it never stays above food after
        // the cost is paid.
        p.setSaturation(Math.min(p.getSaturation(), p.getFoodLevel()));
        // The center is a clone, so the dome stays where it was cast even if the player moves
        // away.
        Location center = p.getLocation().clone();
        double radius = Math.clamp(setting("theosis:shelter_dome", "radius", 5.0), 1.0, 8.0);
        // The duration is turned into one pulse per 20 ticks, clamped to 1..15. The default of 120
        // ticks gives 6 pulses.
        int pulses = (int) Math.clamp(setting("theosis:shelter_dome", "duration_ticks", 120.0) / 20.0, 1.0, 15.0);
        pulse(p, center, radius, pulses);
        message(p, "theosis:shelter_dome", "actionbar_proc");
    }

    /**
     * Each call runs one pulse on the region scheduler at the center. The remaining parameter
     * counts this pulse plus all that follow.
     */
    private void pulse(Player owner, Location center, double radius, int remaining) {
        TheosisScheduler.region(module.plugin(), center, () -> {
            // Checked again on every pulse, so closing the listener or disabling the perk in that
            // world stops the chain at its next step.
            if (closed || !enabled("theosis:shelter_dome", center.getWorld())) return;
            for (Entity entity : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
                // getNearbyEntities searches a box, and the squared-distance test trims it to a
                // sphere of the radius. Entities that fail the region ownership check are skipped.
                if (!TheosisRegionOwnership.isOwned(entity) || entity.getLocation().distanceSquared(center) > radius * radius) continue;
                // Projectiles fired by monsters inside the dome are deleted.
                if (entity instanceof Projectile projectile && projectile.getShooter() instanceof Monster) {
                    projectile.remove();
                    continue;
                }
                // Only the caster and tamed pets whose owner is the caster are extinguished and
                // healed.
                if (entity instanceof LivingEntity living && (living.equals(owner)
                        || living instanceof Tameable pet && owner.getUniqueId().equals(petOwner(pet)))) {
                    // Healing per pulse is clamped to 0..2 and capped at maxHealth, so health
                    // never goes above the maximum.
                    living.setFireTicks(0);
                    living.setHealth(Math.min(maxHealth(living), living.getHealth()
                            + Math.clamp(setting("theosis:shelter_dome", "heal_per_pulse", 0.5), 0.0, 2.0)));
                }
            }
            // Draws a ring of 16 particles, 2π/16 apart, on the dome edge at 0.2 above the center.
            // Points outside owned regions are skipped.
            for (int i = 0; i < 16; i++) {
                double angle = Math.PI * 2.0 * i / 16.0;
                Location particle = center.clone().add(Math.cos(angle) * radius, 0.2, Math.sin(angle) * radius);
                if (TheosisRegionOwnership.isOwned(particle)) {
                    center.getWorld().spawnParticle(Particle.END_ROD, particle, 1, 0, 0.05, 0, 0);
                }
            }
            // Schedules the next pulse 20 ticks later with one fewer remaining. For example, 6
            // gives 6 pulses in all, and the last one schedules nothing.
            if (remaining > 1) {
                TheosisScheduler.regionLater(module.plugin(), center, () -> pulse(owner, center, radius, remaining - 1), 20L);
            }
        });
    }
}
