/*
 * Runs the combat and boat perks of expedition gear from Bukkit events and a per-player ticker.
 * The swap-hand handler toggles a scabbard mode, and the highest-priority damage handler reads
 * that mode to cancel hits. A second, monitor-level damage handler strips buffs and lengthens
 * creeper fuses after a hit lands. The interact handler starts a timed boat push stored in
 * currents, which sailing reapplies, and it also triggers the tactical exchange and the
 * challenger's bell. The exchange swaps player and target with two chained asynchronous teleports,
 * and the exchanging set limits each player to one swap at a time.
 */
package draratec.theosis.modules.perks.listener;

import java.util.Map;
import java.util.Set;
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
import org.bukkit.block.Block;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class ExpeditionCombatRuntimeListener extends ExpeditionRuntimeSupport {
    /**
     * Players whose position swap is in flight. An id is added just before the first teleport and
     * removed on success or in rollback, so a second exchange is refused until then.
     */
    private final Set<UUID> exchanging = ConcurrentHashMap.newKeySet();
    /**
     * Maps a player id to the wall-clock millisecond when that player's tide helm push ends.
     */
    private final Map<UUID, Long> currents = states();

    public ExpeditionCombatRuntimeListener(PerksModule m, ConfigService c, TheosisItemService i, LangService l) { super(m,c,i,l); }
    /**
     * Hands sailing to playerTicker with an interval of 5, so an active push is reapplied
     * repeatedly instead of once.
     */
    @Override public void start() { playerTicker(5, this::sailing); }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void mode(PlayerSwapHandItemsEvent e) {
        Player p = e.getPlayer(); ItemStack tool = p.getInventory().getItemInMainHand();
        // Only a sneaking swap with a scabbard-levelled item in the main hand counts; an ordinary
        // swap passes through untouched.
        if (!good(p) || !p.isSneaking() || level(tool,"theosis:merciful_scabbard", p.getWorld()) == 0) return;
        // Cancelling keeps the items where they are, because the key press is used as the mode
        // toggle. The message gets the value that toggle returns.
        e.setCancelled(true); modeMessage(p, "theosis:merciful_scabbard", toggle(tool,"theosis:merciful_scabbard"));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void mercy(EntityDamageByEntityEvent e) {
        // Runs at HIGHEST so the cancel lands before the MONITOR hit handler, which ignores
        // cancelled events and so grants no procs on a spared target.
        if (!(e.getDamager() instanceof Player p) || !(e.getEntity() instanceof LivingEntity target) || !good(p)) return;
        ItemStack sword = p.getInventory().getItemInMainHand();
        // Only villagers, and targets that own(target,p) accepts, are spared, and only while the
        // scabbard mode reads on.
        if (level(sword,"theosis:merciful_scabbard", p.getWorld()) > 0 && mode(sword,"theosis:merciful_scabbard") && (target instanceof Villager || own(target,p))) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void hit(EntityDamageByEntityEvent e) {
        // Hits whose final damage is zero or less trigger no on-hit perk.
        if (e.getFinalDamage() <= 0.0 || !(e.getDamager() instanceof Player p) || !(e.getEntity() instanceof LivingEntity enemy) || !good(p) || !plainEnemy(enemy)) return;
        ItemStack weapon = p.getInventory().getItemInMainHand();
        String dispel = "theosis:dispelling_edge";
        if (level(weapon,dispel,p.getWorld()) > 0 && remaining(p,dispel) == 0L) {
            // Effects are checked in this fixed order and the loop breaks after the first match.
            // One hit therefore removes at most one buff, and the cooldown starts only if
            // something was removed.
            for (PotionEffectType type : new PotionEffectType[]{PotionEffectType.STRENGTH, PotionEffectType.SPEED, PotionEffectType.REGENERATION, PotionEffectType.RESISTANCE, PotionEffectType.FIRE_RESISTANCE}) {
                if (enemy.hasPotionEffect(type)) { enemy.removePotionEffect(type); commit(p,dispel); message(p,dispel,"actionbar_proc"); break; }
            }
        }
        // A positive getFuseTicks means the creeper is already igniting. The byte marker allows
        // one delay per creeper, so repeated hits cannot stack fuse time.
        if (enemy instanceof Creeper creeper && level(weapon, "theosis:fuse_delayer", p.getWorld()) > 0
                && remaining(p, "theosis:fuse_delayer") == 0L && creeper.getFuseTicks() > 0
                && !creeper.getPersistentDataContainer().has(key("delayed_fuse"), PersistentDataType.BYTE)) {
            // The configured delay is clamped to 1..100 ticks. With the default 60, a max fuse of
            // 30 becomes 90.
            creeper.setMaxFuseTicks(creeper.getMaxFuseTicks() + (int) Math.clamp(setting("theosis:fuse_delayer", "delay_ticks", 60), 1, 100));
            creeper.getPersistentDataContainer().set(key("delayed_fuse"), PersistentDataType.BYTE, (byte) 1);
            commit(p,"theosis:fuse_delayer");
            message(p,"theosis:fuse_delayer","actionbar_proc");
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void use(PlayerInteractEvent e) {
        Player p = e.getPlayer();
        // This handler does not ignore cancelled events, so it checks useItemInHand itself; a DENY
        // result stops every perk here.
        if (ExpeditionBlockOps.probing() || e.getHand() != EquipmentSlot.HAND || !good(p) || e.useItemInHand() == Event.Result.DENY) return;
        ItemStack tool = e.getItem();
        if (interaction(e) && level(tool,"theosis:tide_helm", p.getWorld()) > 0 && p.getVehicle() instanceof Boat boat && TheosisRegionOwnership.isOwned(boat)) {
            // The click is cancelled even when the helm is on cooldown or the hunger check fails,
            // so the item use never goes through while boating.
            String id = "theosis:tide_helm"; e.setCancelled(true);
            // The default 4000 ms puts the end time four seconds ahead. sailing is called at once
            // so the push starts on the click rather than on the next ticker run.
            if (ready(p,id) && hunger(p,id)) { currents.put(p.getUniqueId(), System.currentTimeMillis() + (long) setting(id,"duration_ms",4_000)); commit(p,id); message(p,id,"actionbar_proc"); sailing(p); }
            return;
        }
        // Exchange and bell both need sneaking; only the helm works while standing.
        if (!p.isSneaking()) return;
        if (interaction(e) && level(tool,"theosis:tactical_exchange", p.getWorld()) > 0) {
            // The event is cancelled only when the swap actually started. A missed trace or a
            // refused swap leaves the click alone.
            LivingEntity target = traceEntity(p, setting("theosis:tactical_exchange","range",8)); if (target != null && exchange(p,target)) e.setCancelled(true); return;
        }
        if ((e.getAction() == Action.LEFT_CLICK_AIR || e.getAction() == Action.LEFT_CLICK_BLOCK) && level(tool,"theosis:challengers_bell", p.getWorld()) > 0) {
            String id = "theosis:challengers_bell"; if (!ready(p,id)) return; int affected = 0;
            for (LivingEntity target : nearby(p.getLocation(), setting(id,"range",6.0))) {
                if (!(target instanceof Mob mob) || !plainEnemy(mob) || !mayAffect(p,mob,id)) continue;
                LivingEntity old = mob.getTarget(); mob.setTarget(p);
                // Milliseconds are converted to ticks at 50 ms each, so 6000 ms gives 120 ticks.
                // On expiry the mob is reset only if it still targets this player. Its old target
                // comes back only if that target is owned, valid and alive; otherwise the mob is
                // left with no target.
                later(mob, Math.max(1L, (long) setting(id,"duration_ms",6_000)/50L), () -> { if (p.equals(mob.getTarget())) mob.setTarget(old != null && TheosisRegionOwnership.isOwned(old) && old.isValid() && !old.isDead() ? old : null); });
                // The count rises after each taunt, so the loop stops once the cap from count is
                // reached.
                affected++; if (affected >= count(id,"max_entities",1,3,6)) break;
            }
            if (affected > 0) { commit(p,id); message(p,id,"actionbar_proc"); }
            // The swing is cancelled even when no mob was taunted.
            e.setCancelled(true);
        }
    }

    private void sailing(Player p) {
        Long until = currents.get(p.getUniqueId()); if (until == null) return;
        // Any failed condition drops the entry. Leaving the boat or switching items therefore ends
        // the push for good, and the helm must be used again.
        if (until < System.currentTimeMillis() || !good(p) || !(p.getVehicle() instanceof Boat boat) || !TheosisRegionOwnership.isOwned(boat) || level(p.getInventory().getItemInMainHand(), "theosis:tide_helm", p.getWorld()) == 0) { currents.remove(p.getUniqueId()); return; }
        // The block just under the boat must be water. Off water the entry stays, but no push is
        // applied this run.
        Block b = block(boat.getLocation().subtract(0,0.4,0)); if (b == null || b.getType() != Material.WATER) return;
        // Pitch is flattened out. Looking almost straight up or down leaves a near-zero vector
        // that cannot be normalized, so that run is skipped.
        Vector direction = p.getEyeLocation().getDirection().setY(0); if (direction.lengthSquared() < 0.01) return;
        // Horizontal speed is set to 0.65 in the look direction. The current vertical velocity is
        // kept so the boat still follows its own vertical motion.
        boat.setVelocity(direction.normalize().multiply(0.65).setY(boat.getVelocity().getY()));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void exchange(PlayerInteractEntityEvent e) {
        Player p = e.getPlayer(); if (e.getHand() != EquipmentSlot.HAND || !good(p) || !p.isSneaking() || !(e.getRightClicked() instanceof LivingEntity target)) return;
        // Direct right-click route; the interact handler covers the ray-traced route for targets
        // that are not clicked directly.
        if (level(p.getInventory().getItemInMainHand(),"theosis:tactical_exchange", p.getWorld()) != 0 && plainEnemy(target) && exchange(p,target)) e.setCancelled(true);
    }

    private boolean exchange(Player p, LivingEntity target) {
        if (!plainEnemy(target)) return false; String id = "theosis:tactical_exchange";
        // Range is compared squared, so the default 8 becomes 64.
        if (exchanging.contains(p.getUniqueId()) || !ready(p,id) || p.isInsideVehicle() || target.isInsideVehicle() || !target.getPassengers().isEmpty()
                || p.getLocation().distanceSquared(target.getLocation()) > Math.pow(setting(id,"range",8),2) || !p.hasLineOfSight(target) || !mayAffect(p,target,id)) return false;
        // Hunger is only checked here. hunger(p,id) is charged after both teleports succeed.
        if (p.getFoodLevel() < setting(id,"hunger_cost",6)) return false;
        Location a = p.getLocation().clone(); Location b = target.getLocation().clone();
        // Each spot is tested for the body that will land there: the target's spot b is tested for
        // the player, and the player's spot a is tested with the target's width and height.
        if (!SafePerkLanding.safe(b) || !SafePerkLanding.safe(a, target.getWidth(), target.getHeight())) { message(p,id,"actionbar_unsafe"); return false; }
        // The cooldown is committed before teleporting, so a swap that is later rolled back still
        // spends it.
        exchanging.add(p.getUniqueId()); commit(p,id);
        TheosisTeleport.teleport(target,a).whenComplete((first,error) -> TheosisScheduler.entity(module.plugin(), p, () -> {
            // Between the two teleports the player must still be in the same world and within 2
            // blocks of a (distance squared 4). Otherwise the target is sent back to b.
            if (closed || error != null || !Boolean.TRUE.equals(first) || !good(p) || !p.getWorld().equals(a.getWorld()) || p.getLocation().distanceSquared(a) > 4.0) { rollback(target,b,p); return; }
            TheosisTeleport.teleport(p,b).whenComplete((second,failure) -> TheosisScheduler.entity(module.plugin(), p, () -> {
                // If the player's own teleport fails, the target returns to b, so the two never
                // both end up at a.
                if (failure != null || !Boolean.TRUE.equals(second)) { rollback(target,b,p); return; }
                exchanging.remove(p.getUniqueId()); hunger(p,id); message(p,id,"actionbar_proc");
            }, () -> rollback(target,b,p)));
        }, () -> rollback(target,b,p)));
        // Returns true once the swap is underway, not when it finishes; callers cancel the click
        // on this result.
        return true;
    }
    /**
     * Clears the in-flight flag first, then moves the target back on its own scheduler if it is
     * still valid and alive.
     */
    private void rollback(LivingEntity target, Location original, Player p) { exchanging.remove(p.getUniqueId()); TheosisScheduler.entity(module.plugin(), target, () -> { if (target.isValid() && !target.isDead()) TheosisTeleport.teleport(target,original); }); }

    /**
     * Drops in-flight markers before the base class shuts down.
     */
    @Override public void close() { exchanging.clear(); super.close(); }
}
