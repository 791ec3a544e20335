/*
 * Runs five crossbow bolt perks: grapple, survey, recall, snare and shrapnel. When a player shoots
 * an arrow from a crossbow with any of these perks, onShot stores the shooter, world, sneak state
 * and perk levels under the projectile's UUID in bolts. The projectile hit handler uses that entry
 * for recall (hitting one's own pet), survey (making nearby monsters glow) and grapple (a block
 * hit while sneaking). The damage handlers use it for snare and shrapnel, and to cancel damage to
 * one's own pet. Work is passed through TheosisScheduler to the player, pet or region involved,
 * and each task rechecks closed, enabled or validity when it runs. Entries leave the map after a
 * timeout, shortly after a hit, on quit, or on close.
 */
package draratec.theosis.modules.perks.listener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;
import draratec.theosis.util.TheosisTeleport;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class CrossbowUtilityRuntimeListener extends NewPerkRuntimeSupport {

    /**
     * Perk ids looked up on the crossbow at shot time; only levels for these ids are stored in a
     * Bolt.
     */
    private static final List<String> IDS = List.of(
            "theosis:grapple_bolt",
            "theosis:survey_bolt",
            "theosis:recall_bolt",
            "theosis:snare_bolt",
            "theosis:shrapnel_bolt"
    );
    /**
     * Keyed by projectile UUID. A ConcurrentHashMap is used because removals come from scheduled
     * tasks as well as event handlers.
     */
    private final Map<UUID, Bolt> bolts = new ConcurrentHashMap<>();

    public CrossbowUtilityRuntimeListener(PerksModule perksModule, ConfigService config,
            TheosisItemService itemService, LangService lang) {
        super(perksModule, config, itemService, lang);
    }

    /**
     * MONITOR with ignoreCancelled tracks only shots that no other handler cancelled. Levels are
     * copied into an immutable map, so later changes to the bow do not affect a bolt already in
     * flight.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShot(EntityShootBowEvent event) {
        if (!(event.getEntity() instanceof Player player)
                || !(event.getProjectile() instanceof AbstractArrow projectile)
                || event.getBow() == null
                || event.getBow().getType() != Material.CROSSBOW
                || !active(player)) return;
        Map<String, Integer> activeLevels = new HashMap<>();
        for (String id : IDS) {
            int level = level(event.getBow(), id, player.getWorld());
            if (level > 0) activeLevels.put(id, level);
        }
        if (activeLevels.isEmpty()) return;
        Bolt bolt = new Bolt(player, player.getWorld().getUID(), Map.copyOf(activeLevels), player.isSneaking());
        bolts.put(projectile.getUniqueId(), bolt);
        // Entries expire after 600 ticks whether the entity task runs or is retired. remove(key,
        // value) deletes the mapping only if it still points at this Bolt.
        TheosisScheduler.entityLater(module.plugin(), projectile, () -> bolts.remove(projectile.getUniqueId(), bolt),
                () -> bolts.remove(projectile.getUniqueId(), bolt), 600L);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(ProjectileHitEvent event) {
        Bolt bolt = bolts.get(event.getEntity().getUniqueId());
        if (bolt == null) return;
        Entity projectile = event.getEntity();
        Location impact = projectile.getLocation().clone();
        // Hitting one's own pet with recall enabled cancels the hit and removes the arrow, so the
        // pet is moved but not struck. Any other hit tries survey, and tries grapple only on a
        // block hit when the player was sneaking at shot time.
        if (event.getHitEntity() instanceof LivingEntity pet && ownedPet(pet, bolt.player())
                && bolt.levels().containsKey("theosis:recall_bolt")
                && enabled("theosis:recall_bolt", pet.getWorld())) {
            event.setCancelled(true);
            projectile.remove();
            recall(bolt, pet);
        } else {
            survey(bolt, impact);
            if (event.getHitBlock() != null && bolt.sneaking()) {
                // Grapple is run on the player's scheduler because it changes the player's
                // velocity.
                TheosisScheduler.entity(module.plugin(), bolt.player(), () -> grapple(bolt, impact));
            }
        }
        // Removal is deferred instead of done at once, so damage handlers for the same arrow can
        // still find the Bolt. The global task at 3 ticks removes it as well, in case the
        // entity-bound task does not run.
        later(projectile, 2L, () -> bolts.remove(projectile.getUniqueId(), bolt));
        TheosisScheduler.globalLater(module.plugin(), () -> bolts.remove(projectile.getUniqueId(), bolt), 3L);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPetDamage(EntityDamageByEntityEvent event) {
        Bolt bolt = bolts.get(event.getDamager().getUniqueId());
        if (bolt != null && bolt.levels().containsKey("theosis:recall_bolt")
                && event.getEntity() instanceof LivingEntity pet && ownedPet(pet, bolt.player())
                && enabled("theosis:recall_bolt", pet.getWorld())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        Bolt bolt = bolts.get(event.getDamager().getUniqueId());
        if (bolt == null || event.getFinalDamage() <= 0 || !(event.getEntity() instanceof LivingEntity target)
                || !TheosisRegionOwnership.isOwned(bolt.player())) return;
        Player player = bolt.player();
        int snare = bolt.levels().getOrDefault("theosis:snare_bolt", 0);
        // The cooldown is consumed only after the enabled and mayAffect checks pass, because &&
        // stops at the first false.
        if (snare > 0 && enabled("theosis:snare_bolt", target.getWorld())
                && mayAffect(player, target, "theosis:snare_bolt")
                && use(player, "theosis:snare_bolt",
                        (long) setting("theosis:snare_bolt", "cooldown_ms", 12_000.0))) {
            // Duration and amplifier scale with level, and the amplifier is clamped to 0..4.
            // Weakness is fixed at 40 ticks, amplifier 0.
            effect(target, PotionEffectType.SLOWNESS,
                    (int) scaled("theosis:snare_bolt", "duration_ticks", snare, 60.0),
                    (int) Math.clamp(scaled("theosis:snare_bolt", "amplifier", snare, 1.0), 0, 4));
            effect(target, PotionEffectType.WEAKNESS, 40, 0);
        }
        int shrapnel = bolt.levels().getOrDefault("theosis:shrapnel_bolt", 0);
        // The proc chance is rolled before use(), so the shrapnel cooldown starts only on a
        // successful proc.
        if (shrapnel > 0 && enabled("theosis:shrapnel_bolt", target.getWorld())
                && chance(scaled("theosis:shrapnel_bolt", "proc_chance", shrapnel, 0.20))
                && use(player, "theosis:shrapnel_bolt",
                        (long) setting("theosis:shrapnel_bolt", "cooldown_ms", 8000.0))) {
            Location center = target.getLocation().clone();
            // The burst runs one tick later on the impact region, and the perk toggle and
            // ownership are checked again at that point.
            TheosisScheduler.regionLater(module.plugin(), center, () -> {
                if (closed || !enabled("theosis:shrapnel_bolt", center.getWorld())
                        || !TheosisRegionOwnership.isOwned(player)) return;
                int affected = 0;
                for (LivingEntity other : nearby(center, scaled("theosis:shrapnel_bolt", "radius", shrapnel, 3.0))) {
                    if (other.equals(target) || !mayAffect(player, other, "theosis:shrapnel_bolt")) continue;
                    // Damage is clamped to 0..20 and credited to the shooter. The struck target is
                    // excluded, and at most 6 other entities are hit.
                    other.damage(Math.clamp(scaled("theosis:shrapnel_bolt", "damage", shrapnel, 3.0), 0.0, 20.0),
                            player);
                    if (++affected >= 6) break;
                }
                center.getWorld().spawnParticle(Particle.CRIT, center.clone().add(0.0, 1.0, 0.0), 12, .4, .4, .4, 0.05);
            }, 1L);
        }
    }

    /**
     * Runs in two hops. On the player's thread it checks bolt validity and starts the cooldown,
     * then on the impact region it makes up to 12 Monsters in the scaled radius glow.
     */
    private void survey(Bolt bolt, Location impact) {
        int level = bolt.levels().getOrDefault("theosis:survey_bolt", 0);
        if (level == 0 || !enabled("theosis:survey_bolt", impact.getWorld())) return;
        TheosisScheduler.entity(module.plugin(), bolt.player(), () -> {
            if (!valid(bolt)
                    || !use(bolt.player(), "theosis:survey_bolt",
                            (long) setting("theosis:survey_bolt", "cooldown_ms", 15_000.0))) return;
            TheosisScheduler.region(module.plugin(), impact, () -> {
                if (closed || !enabled("theosis:survey_bolt", impact.getWorld())) return;
                int count = 0;
                for (LivingEntity entity : nearby(impact, scaled("theosis:survey_bolt", "radius", level, 8.0))) {
                    if (!(entity instanceof Monster)) continue;
                    effect(entity, PotionEffectType.GLOWING,
                            (int) scaled("theosis:survey_bolt", "duration_ticks", level, 140.0), 0);
                    if (++count >= 12) break;
                }
                impact.getWorld().spawnParticle(Particle.END_ROD, impact, 12, .4, .4, .4, 0.02);
            });
        });
    }

    /**
     * Refuses while the player is riding or gliding.
     */
    private void grapple(Bolt bolt, Location impact) {
        Player player = bolt.player();
        int level = bolt.levels().getOrDefault("theosis:grapple_bolt", 0);
        if (level == 0 || !valid(bolt) || !enabled("theosis:grapple_bolt", player.getWorld())
                || player.isInsideVehicle() || player.isGliding()) return;
        double distanceSq = player.getLocation().distanceSquared(impact);
        double max = Math.clamp(scaled("theosis:grapple_bolt", "max_distance", level, 28.0), 4.0, 48.0);
        // Squared distances are compared. The player must be at least 2 blocks from the impact and
        // no farther than max, which is 28 by default and clamped to 4..48.
        if (distanceSq < 4.0 || distanceSq > max * max || !use(player, "theosis:grapple_bolt",
                (long) setting("theosis:grapple_bolt", "cooldown_ms", 15_000.0))) return;
        // Pulls the player toward the impact with speed clamped to 0.1..1.8. Vertical lift is then
        // raised by 0.15 and clamped to -0.4..0.65, so a level pull gets 0.15 upward.
        Vector velocity = impact.toVector().subtract(player.getLocation().toVector()).normalize()
                .multiply(Math.clamp(scaled("theosis:grapple_bolt", "strength", level, 1.2), 0.1, 1.8));
        velocity.setY(Math.clamp(velocity.getY() + 0.15, -0.4, 0.65));
        player.setVelocity(velocity);
        message(player, "theosis:grapple_bolt", "actionbar_proc");
    }

    /**
     * The pet's size is read before switching to the player's thread and is used to find a landing
     * spot near the player. The teleport runs on the pet's thread, and the result message returns
     * to the player's thread.
     */
    private void recall(Bolt bolt, LivingEntity pet) {
        Player player = bolt.player();
        double width = pet.getWidth();
        double height = pet.getHeight();
        TheosisScheduler.entity(module.plugin(), player, () -> {
            if (!valid(bolt) || !enabled("theosis:recall_bolt", player.getWorld())) return;
            if (!use(player, "theosis:recall_bolt",
                    (long) setting("theosis:recall_bolt", "cooldown_ms", 45_000.0))) {
                cooldownMessage(player, "theosis:recall_bolt");
                return;
            }
            Location landing = SafePerkLanding.find(player.getLocation(), width, height);
            if (landing == null) {
                message(player, "theosis:recall_bolt", "actionbar_unsafe");
                return;
            }
            TheosisScheduler.entity(module.plugin(), pet, () -> {
                if (closed || !pet.isValid() || pet.isDead() || !ownedPet(pet, player)
                        || !enabled("theosis:recall_bolt", pet.getWorld()) || pet.isInsideVehicle()) return;
                TheosisTeleport.teleport(pet, landing).whenComplete((ok, error) -> TheosisScheduler.entity(
                        module.plugin(), player, () -> {
                            if (closed || !player.isOnline()) return;
                            // Success requires the teleport future to finish without error and
                            // with TRUE. Anything else reports actionbar_failed.
                            message(player, "theosis:recall_bolt", error == null && Boolean.TRUE.equals(ok)
                                    ? "actionbar_proc" : "actionbar_failed");
                        }));
            });
        });
    }

    /**
     * A bolt stays usable only while its shooter is active and still in the world it was fired in.
     */
    private boolean valid(Bolt bolt) {
        return active(bolt.player()) && bolt.player().getWorld().getUID().equals(bolt.world());
    }

    /**
     * True only for a tamed Tameable whose owner, from petOwner, is this player.
     */
    private boolean ownedPet(LivingEntity entity, Player player) {
        return entity instanceof Tameable tame && tame.isTamed()
                && player.getUniqueId().equals(petOwner(tame));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        bolts.entrySet().removeIf(entry -> entry.getValue().player().getUniqueId().equals(event.getPlayer().getUniqueId()));
    }

    @Override
    public void close() {
        super.close();
        bolts.clear();
    }

    /**
     * Captures the shot-time state that the later handlers rely on, and levels holds only the
     * perks with a level above 0.
     */
    private record Bolt(Player player, UUID world, Map<String, Integer> levels, boolean sneaking) {}
}
