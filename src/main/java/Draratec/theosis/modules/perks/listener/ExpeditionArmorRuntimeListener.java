/*
 * Runs the live effects of utility armor perks for players. It combines Bukkit event handlers with
 * two per-player tickers that start() registers at periods 4 and 1. Each perk's state lives in a
 * per-player map keyed by UUID, and the handlers that write a map are separate from those that
 * read it. move() records the trail points and safe footholds that sneak() and voidFall() use
 * later. trackGrip() measures ground movement that grip() consumes and then discards. tick()
 * drives rest, camouflage, collapse warning, web clearing and the reach modifier. Quit, death and
 * close() remove the reach modifier and clear the listed state.
 */
package draratec.theosis.modules.perks.listener;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.PerkItemWear;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;
import draratec.theosis.util.TheosisTeleport;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Beehive;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.util.Vector;

/** Runtime behavior for utility armor.*/
public final class ExpeditionArmorRuntimeListener extends ExpeditionRuntimeSupport {
    /**
     * Fixed identity of the reach modifier, so syncReach can find and replace its own modifier on
     * later passes without touching others.
     */
    private static final UUID REACH_ID = UUID.fromString("c50c9cbd-3bd0-4b13-8fb2-5b857b69cda4");
    /**
     * Floor block types that count as slippery for ice grip. Snow and powder snow are also
     * accepted when they occupy the player's own block rather than the one below.
     */
    private static final Set<Material> GRIP_SURFACES =
            Set.of(Material.ICE,
                    Material.PACKED_ICE, Material.BLUE_ICE,
                    Material.FROSTED_ICE, Material.SNOW,
                    Material.SNOW_BLOCK,
                    Material.POWDER_SNOW);
    /**
     * Resolved once at construction. It is null when neither attribute field exists, and then
     * syncReach does nothing.
     */
    private final Attribute reachAttribute = resolveReach();
    /**
     * Per-player trail of block positions, oldest first, trimmed to the path_memory range setting.
     */
    private final Map<UUID, Deque<Location>> trails = states();
    /**
     * Newest safe standing spot per player, with the time it was taken; voidFall reads it.
     */
    private final Map<UUID, SafePoint> supports = states();
    /**
     * Time the current sneak-near-bed rest began; removed whenever the rest conditions lapse.
     */
    private final Map<UUID, Long> resting = states();
    /**
     * Time the current camouflage sneak began; moves of at least 0.1 blocks, attacks and bow shots
     * reset it.
     */
    private final Map<UUID, Long> still = states();
    /**
     * Camouflage expiry time in milliseconds; target() and concealDamage() compare it with the
     * current time.
     */
    private final Map<UUID, Long> hidden = states();
    /**
     * Expiry of the bee-safe window opened by a full-hive harvest.
     */
    private final Map<UUID, Long> beeSafe = states();
    /**
     * Last time the player dealt or took positive damage; artisan's posture reach is held back for
     * combat_ms after it.
     */
    private final Map<UUID, Long> combat = states();
    /**
     * Expiry of phantom protection granted by a completed rest.
     */
    private final Map<UUID, Long> phantomSafe = states();
    /**
     * Time of the last rest countdown message, so the notice is sent at most once per second.
     */
    private final Map<UUID, Long> restNotice = states();
    /**
     * Latest per-tick ground movement sample from trackGrip, consumed by grip.
     */
    private final Map<UUID, GripMovement> gripMovement = states();
    /**
     * Latch set once the player gives movement input; until then grip ignores input unless jump is
     * pressed.
     */
    private final Map<UUID, Boolean> gripInputSeen = states();
    /**
     * Players with a void-rescue teleport still pending; blocks a second rescue until the first
     * completes.
     */
    private final Set<UUID> moving = ConcurrentHashMap.newKeySet();

    /** Last safe foothold snapshot. */
    private record SafePoint(Location location, long time) {}

    /** Frame-normalized server movement velocity used by grip as a grounded fallback. */
    private record GripMovement(UUID world, int tick, double x, double z) {}

    public ExpeditionArmorRuntimeListener(PerksModule module, ConfigService config, TheosisItemService items,
            LangService lang) {
        super(module, config, items, lang);
    }

    @Override
    public void start() {
        // Grip runs every pass because its movement samples are only used while at most 2 ticks
        // old.
        playerTicker(4L, this::tick);
        playerTicker(1L, this::grip);
    }

    /**
     * Slot indexes follow getArmorContents order: 0 boots, 1 leggings, 2 chestplate, 3 helmet.
     * Callers treat a result of 0 as the perk not being worn.
     */
    private int equipped(Player p, String id, int slot) {
        ItemStack[] armor = p.getInventory().getArmorContents();
        return level(armor[slot], id, p.getWorld());
    }

    /** Tracks movement for the path memory trail and the last-foothold snapshot. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void move(PlayerMoveEvent e) {
        // Grip sampling runs before the early return, so very small ground moves are still
        // measured with trackGrip's own filters.
        trackGrip(e);
        // Skips a missing destination, world changes and moves under 0.1 blocks (squared distance
        // 0.01).
        if (e.getTo() == null || !e.getFrom().getWorld().equals(e.getTo().getWorld())
                || (e.getFrom().distanceSquared(e.getTo()) < .01)) return;
        // Any real move restarts the camouflage stillness timer, even for players that fail
        // good().
        Player p = e.getPlayer(); UUID u = p.getUniqueId(); still.remove(u); if (!good(p)) return;
        // A trail point is added only when the block coordinates change, so shuffling inside one
        // block adds nothing. The stored point is the position being left.
        if (equipped(p,"theosis:path_memory",3) > 0 && (e.getFrom().getBlockX()!=e.getTo().getBlockX()
                || e.getFrom().getBlockY()!=e.getTo().getBlockY() || e.getFrom().getBlockZ()!=e.getTo().getBlockZ())) {
            Deque<Location> trail = trails.computeIfAbsent(u,k->new ArrayDeque<>()); trail.addLast(e.getFrom().clone());
            while (trail.size() > (int)setting("theosis:path_memory","range",40.0)) trail.removeFirst();
        }
        // Footholds are recorded only while on the ground and only when the destination passes
        // SafePerkLanding.safe. The timestamp lets voidFall reject old snapshots.
        if (equipped(p,"theosis:last_foothold",0) > 0 && p.isOnGround() && SafePerkLanding.safe(e.getTo()))
            supports.put(u, new SafePoint(e.getTo().clone(), System.currentTimeMillis()));
    }

    /** Applies a capped ice grip velocity correction while standing on slippery ground. */
    private void grip(Player p) {
        // Grip needs both the perk on the boots and its toggle mode on. Otherwise all grip state
        // is dropped, so turning it back on starts fresh.
        if (!good(p) || equipped(p, "theosis:ice_grip", 0) == 0 || !mode(p.getInventory().getBoots(), "theosis:ice_grip")) {
            gripMovement.remove(p.getUniqueId()); gripInputSeen.remove(p.getUniqueId()); return;
        }
        IceGripControl.Input input = IceGripControl.input(p);
        if (IceGripControl.moving(input)) gripInputSeen.put(p.getUniqueId(), true);
        // Before any movement input has been seen, a null input is passed on unless jump is
        // pressed.
        if (!gripInputSeen.containsKey(p.getUniqueId()) && (input == null || !input.jump())) input = null;
        // Leaving the ground drops the movement sample but keeps the input latch.
        if (!p.isOnGround() || p.isFlying() || p.isGliding() || p.isInsideVehicle()) {
            gripMovement.remove(p.getUniqueId()); return;
        }
        Location location = p.getLocation();
        // Probes 0.15 below the feet to reach the supporting block. The feet block is checked
        // separately for snow layers and powder snow that share the player's space.
        Block floor = block(location.clone().subtract(0, .15D, 0));
        Block feet = block(location);
        boolean snowAtFeet = feet != null && (feet.getType()==Material.SNOW || feet.getType()==Material.POWDER_SNOW);
        if ((floor == null || !GRIP_SURFACES.contains(floor.getType())) && !snowAtFeet) { gripMovement.remove(p.getUniqueId()); return; }
        Vector motion = p.getVelocity(), horizontal = motion.clone().setY(0);
        GripMovement observed = gripMovement.get(p.getUniqueId());
        // Uses the sample only if it is from the same world and 0 to 2 ticks old. When the
        // ticks-lived counter goes backwards, the difference is negative and the sample is
        // rejected.
        if (observed != null && observed.world().equals(p.getWorld().getUID())
                && p.getTicksLived() >= observed.tick() && p.getTicksLived()-observed.tick() <= 2) {
            Vector measured = new Vector(observed.x(), 0, observed.z());
            // Keeps the larger of measured and current horizontal speed. For example, velocity
            // length 0.1 against a measured 0.3 uses the measured vector.
            if (measured.lengthSquared() > horizontal.lengthSquared()) horizontal = measured;
        }
        // Cap defaults to 0.65 when sprinting and 0.45 when walking, clamped to between 0.01 and
        // 1.
        double cap = Math.clamp(setting("theosis:ice_grip", p.isSprinting() ? "sprint_cap" : "walk_cap", p.isSprinting() ? .65D : .45D), .01D, 1D);
        Vector correction = IceGripControl.correction(horizontal, motion.getY(), location.getYaw(), cap, input);
        // A null correction leaves velocity untouched and keeps the sample for the next pass.
        if (correction == null) return;
        p.setVelocity(correction);
        // Invalidate the sample once the authoritative entity actually receives an output.
        gripMovement.remove(p.getUniqueId());
    }

    /** Measures ground-only position deltas from the server movement stream. */
    private void trackGrip(PlayerMoveEvent event) {
        Player p = event.getPlayer();
        // Teleports, world changes, jumps of more than 4 blocks (squared 16), perk-off and
        // airborne states all discard the sample instead of recording a bogus speed.
        if (event.getTo() == null || event instanceof PlayerTeleportEvent || !good(p)
                || !event.getFrom().getWorld().equals(event.getTo().getWorld())
                || event.getFrom().distanceSquared(event.getTo()) > 16
                || equipped(p,"theosis:ice_grip",0) == 0
                || !mode(p.getInventory().getBoots(),"theosis:ice_grip") || !p.isOnGround()) {
            gripMovement.remove(p.getUniqueId()); return;
        }
        double x = event.getTo().getX() - event.getFrom().getX();
        double z = event.getTo().getZ() - event.getFrom().getZ();
        // Horizontal moves under 0.001 blocks (squared 1e-6) are ignored, and the previous sample
        // stays.
        if (x*x+z*z < 1.0E-6) return;
        int tick = p.getTicksLived(); GripMovement previous = gripMovement.get(p.getUniqueId());
        // Divides by the ticks since the last sample to get a per-tick speed. For example, 0.6
        // blocks across 3 ticks records 0.2. In the same tick, elapsed is clamped to 1 and the
        // deltas add up.
        int elapsed = previous == null ? 1 : Math.max(1, tick-previous.tick());
        // Several moves within the same tick add up to one sample.
        if (previous != null && previous.tick() == tick) { x += previous.x(); z += previous.z(); }
        gripMovement.put(p.getUniqueId(), new GripMovement(p.getWorld().getUID(), tick, x/elapsed, z/elapsed));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void gripTeleport(PlayerTeleportEvent event) {
        // A teleport breaks movement continuity, so both the sample and the input latch reset.
        gripMovement.remove(event.getPlayer().getUniqueId());
        gripInputSeen.remove(event.getPlayer().getUniqueId());
    }

    /** Sneak + offhand-swap toggles ice grip. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void swap(PlayerSwapHandItemsEvent e) {
        // Only a sneaking player with both hands empty, not riding, and wearing ice grip boots can
        // toggle. Cancelling the event stops the normal hand swap.
        Player p = e.getPlayer(); if (!good(p) || !p.isSneaking() || p.isInsideVehicle()
                || !p.getInventory().getItemInMainHand().getType().isAir()
                || !p.getInventory().getItemInOffHand().getType().isAir()
                || equipped(p,"theosis:ice_grip",0)==0) return; e.setCancelled(true); ItemStack boots=p.getInventory().getBoots();
        // The toggled boots are set back on the player so the mode change reaches the worn item.
        boolean on=toggle(boots,"theosis:ice_grip"); p.getInventory().setBoots(boots); modeMessage(p,"theosis:ice_grip",on);
        gripMovement.remove(p.getUniqueId()); gripInputSeen.remove(p.getUniqueId());
    }

    /** Handles web escape and Path Memory activation. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void sneak(PlayerToggleSneakEvent e) {
        Player p = e.getPlayer();
        // Web escape runs one tick later through later(); escapeWeb rechecks sneaking and cooldown
        // itself.
        if (e.isSneaking() && good(p) && equipped(p,"theosis:web_escape",1) > 0) later(p,1L,()->escapeWeb(p));
        // Releasing sneak ends any rest in progress, the camouflage timer and active concealment.
        if (!e.isSneaking()) { resting.remove(p.getUniqueId()); still.remove(p.getUniqueId()); hidden.remove(p.getUniqueId()); }
        // Showing the trail needs sneaking, the helmet perk and ready(). The cooldown is committed
        // before the particles are drawn. Only points in the player's world and in loaded areas
        // are shown, and only to that player.
        if (!e.isSneaking() || !good(p) || equipped(p,"theosis:path_memory",3)==0
                || !ready(p,"theosis:path_memory")) return;
        Deque<Location> trail = trails.get(p.getUniqueId()); if (trail==null||trail.isEmpty()) return;
        commit(p,"theosis:path_memory"); for (Location point : trail) if (point.getWorld().equals(p.getWorld()) && loaded(point))
            p.spawnParticle(Particle.END_ROD,point.clone().add(0,.2,0),1,0,0,0,0);
    }

    /** Runs safety, stealth, and rest state for active players. */
    private void tick(Player p) {
        UUID u=p.getUniqueId(); long now=System.currentTimeMillis();
        // Runs before the good() check, so a player who fails it gets level 0 and loses any reach
        // modifier.
        syncReach(p, good(p) ? equipped(p,"theosis:artisans_posture",1) : 0);
        if (!good(p)) { hidden.remove(u); return; }
        // Collapse instinct fires only off cooldown (remaining 0). The break keeps it to one proc
        // per pass however many threats are near.
        if (equipped(p,"theosis:collapse_instinct",3) > 0 && remaining(p,"theosis:collapse_instinct") == 0) {
            double radius=setting("theosis:collapse_instinct","range",6.0D);
            for (Entity e : p.getNearbyEntities(radius,radius,radius)) {
                // Skips unowned entities, and anything that is neither primed TNT nor a falling
                // block of sand, red sand or gravel.
                if (!TheosisRegionOwnership.isOwned(e)
                        || (!(e instanceof TNTPrimed) && (!(e instanceof FallingBlock f)
                        || (f.getBlockData().getMaterial()!=Material.SAND && f.getBlockData().getMaterial()!=Material.GRAVEL
                        && f.getBlockData().getMaterial()!=Material.RED_SAND)))) continue;
                commit(p,"theosis:collapse_instinct"); message(p,"theosis:collapse_instinct","actionbar_proc"); break;
            }
        }
        if (equipped(p,"theosis:restful_vigil",3) > 0 && p.isSneaking() && remaining(p,"theosis:restful_vigil")==0
                && nearbyBed(p)) {
            // Rest needs rest_ms (default 10000) of continuous qualifying sneaking. The countdown
            // rounds up: wait 10000 with 2500 elapsed gives (7500+999)/1000 = 8 seconds.
            long start=resting.computeIfAbsent(u,k->now), wait=(long)setting("theosis:restful_vigil","rest_ms",10000.0D);
            if (now-restNotice.getOrDefault(u,0L)>=1000L) {
                restNotice.put(u,now); message(p,"theosis:restful_vigil","actionbar_resting","seconds",
                        Long.toString(Math.max(0L,(wait-(now-start)+999L)/1000L)));
            }
            // On completion the rest statistic is reset and phantom protection runs for
            // protection_ms (default 600000). Phantoms within 16 blocks that target the player
            // lose their target.
            if (now-start>=wait) {
                p.setStatistic(Statistic.TIME_SINCE_REST,0);
                phantomSafe.put(u, now + (long)setting("theosis:restful_vigil","protection_ms",600000.0D));
                for (LivingEntity entity : nearby(p.getLocation(),16.0D)) if (entity instanceof Phantom phantom
                        && p.equals(phantom.getTarget())) phantom.setTarget(null);
                p.spawnParticle(Particle.END_ROD,p.getLocation().add(0,1,0),12,.5,.5,.5,0); commit(p,"theosis:restful_vigil");
                message(p,"theosis:restful_vigil","actionbar_proc"); resting.remove(u);
            }
        } else resting.remove(u);
        // Camouflage needs rest_ms (default 2000) of sneaking without a reset, and an expired
        // cooldown. It then grants duration_ms (default 6000) of concealment and drops plain
        // enemies within 8 blocks that target the player.
        if (equipped(p,"theosis:rural_camouflage",2) > 0 && p.isSneaking()) {
            long start = still.computeIfAbsent(u,k->now);
            if (now-start>=setting("theosis:rural_camouflage","rest_ms",2000.0D)
                    && remaining(p,"theosis:rural_camouflage")==0) {
                hidden.put(u,now+(long)setting("theosis:rural_camouflage","duration_ms",6000.0D));
                commit(p,"theosis:rural_camouflage");
                for (LivingEntity e : nearby(p.getLocation(),8.0D)) if (plainEnemy(e) && e instanceof Mob m
                        && p.equals(m.getTarget())) m.setTarget(null);
                message(p,"theosis:rural_camouflage","actionbar_proc");
            }
        } else { still.remove(u); hidden.remove(u); }
        // While hidden, each pass drops plain-enemy targets within 12 blocks, catching mobs that
        // targeted the player before concealment.
        if (hidden.getOrDefault(u,0L)>now) for (LivingEntity e : nearby(p.getLocation(),12.0D))
            if (plainEnemy(e) && e instanceof Mob m && p.equals(m.getTarget())) m.setTarget(null);
        // Webs are also cleared on every pass while sneaking, not only when sneak is pressed.
        if (p.isSneaking()) escapeWeb(p);
    }

    /** Clears cobweb at the player's feet and head when sneaking. */
    private void escapeWeb(Player p) {
        // Checks the feet block (y 0) and head block (y 1). Each web must pass mayBreak and be
        // changed to air using the leggings. Durability cost (default 4) and cooldown are charged
        // once per proc, whether one or two webs cleared.
        String id="theosis:web_escape"; if (!good(p)||!p.isSneaking()||equipped(p,id,1)==0
                || remaining(p,id)>0) return;
        int cleared=0; for (int y=0;y<=1;y++) { Block web=block(p.getLocation().add(0,y,0));
            if (web!=null && web.getType()==Material.COBWEB && ExpeditionBlockOps.mayBreak(p,web)
                    && ExpeditionBlockOps.change(p,web,Material.AIR.createBlockData(),p.getInventory().getLeggings())) cleared++; }
        if (cleared>0) { PerkItemWear.damage(p, EquipmentSlot.LEGS, p.getInventory().getLeggings(),(int)setting(id,"durability_cost",4.0D));
            commit(p,id); message(p,id,"actionbar_proc"); }
    }

    private boolean nearbyBed(Player p) {
        // Overworld only. Scans a 5 by 5 by 3 box (75 blocks) for any material whose name ends in
        // _BED.
        if (p.getWorld().getEnvironment() != World.Environment.NORMAL) return false;
        for (int x=-2;x<=2;x++) for (int z=-2;z<=2;z++) for (int y=-1;y<=1;y++) {
            Block b=block(p.getLocation().clone().add(x,y,z)); if (b!=null && b.getType().name().endsWith("_BED")) return true; }
        return false;
    }

    /** Applies bee, plain enemy, and Phantom aggro filters. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void target(EntityTargetLivingEntityEvent e) {
        // Only owned players are protected. Phantoms are checked first, then bees (bee-safe window
        // plus vest, with anger reset to 0), then plain enemies (active concealment plus
        // camouflage).
        if (!(e.getTarget() instanceof Player p) || !TheosisRegionOwnership.isOwned(p)) return;
        if (e.getEntity() instanceof Phantom && phantomProtected(p)) {
            e.setCancelled(true);
        } else if (e.getEntity() instanceof Bee bee && (beeSafe.getOrDefault(p.getUniqueId(),0L)>System.currentTimeMillis()
                && equipped(p,"theosis:beekeeper_vest",2)>0)) { e.setCancelled(true); bee.setAnger(0); }
        else if (e.getEntity() instanceof LivingEntity mob && (plainEnemy(mob)
                && hidden.getOrDefault(p.getUniqueId(),0L)>System.currentTimeMillis() && equipped(p,"theosis:rural_camouflage",2)>0)) e.setCancelled(true);
    }

    /** Protects farmland from trampling and keeps pressure plates from triggering. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void physical(PlayerInteractEvent e) {
        // PHYSICAL covers trampling and stepping on plates. Farmland is guarded by gentle_soil
        // leggings; any material named like a pressure plate is guarded by trappers_step boots.
        if (e.getAction() != Action.PHYSICAL || e.getClickedBlock() == null || !good(e.getPlayer())) return;
        Material type=e.getClickedBlock().getType();
        if ((type==Material.FARMLAND && equipped(e.getPlayer(),"theosis:gentle_soil",1) > 0)
                || (type.name().endsWith("PRESSURE_PLATE") && equipped(e.getPlayer(),"theosis:trappers_step",0) > 0)) e.setCancelled(true);
    }

    /** Honey harvest with Beekeeper Vest opens a short bee-safe window. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void harvestHoney(PlayerInteractEvent e) {
        // The window opens only for a full hive (honey level at maximum), shears or a glass bottle
        // in hand, and a use that was not denied. MONITOR priority means other plugins'
        // cancellations are already settled.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getClickedBlock() == null || !good(e.getPlayer()) || e.useInteractedBlock() == Event.Result.DENY
                || equipped(e.getPlayer(),"theosis:beekeeper_vest",2) == 0 || e.getItem() == null
                || (e.getItem().getType()!=Material.SHEARS && e.getItem().getType()!=Material.GLASS_BOTTLE)
                || !(e.getClickedBlock().getBlockData() instanceof Beehive hive)
                || hive.getHoneyLevel() < hive.getMaximumHoneyLevel()) return;
        Player p=e.getPlayer(); if (remaining(p,"theosis:beekeeper_vest")>0) return;
        // Bee safety lasts duration_ms (default 8000) from the harvest.
        beeSafe.put(p.getUniqueId(), System.currentTimeMillis()
                +(long)setting("theosis:beekeeper_vest","duration_ms",8000.0D));
        commit(p,"theosis:beekeeper_vest");
    }

    /** Records combat time for both sides and breaks the attacker's concealment. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void combat(EntityDamageByEntityEvent e) {
        // Hits with zero or negative final damage are ignored, so they neither restart the combat
        // timer nor break concealment.
        if (e.getFinalDamage() <= 0) return;
        if (e.getEntity() instanceof Player p) combat.put(p.getUniqueId(), System.currentTimeMillis());
        if (e.getDamager() instanceof Player attacker) {
            combat.put(attacker.getUniqueId(), System.currentTimeMillis());
            hidden.remove(attacker.getUniqueId());
            still.remove(attacker.getUniqueId());
        }
    }

    /**
     * Protection needs the restful vigil helmet still worn as well as an unexpired window.
     */
    private boolean phantomProtected(Player p) {
        return good(p) && equipped(p,"theosis:restful_vigil",3)>0
                && phantomSafe.getOrDefault(p.getUniqueId(),0L)>System.currentTimeMillis();
    }

    /** Cancels direct and projectile damage from Phantoms or plain enemies while the player is protected. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void concealDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player p) || !good(p)) return;
        Entity attacker = event.getDamager();
        // Projectile damage is credited to its living shooter, so arrows from a plain enemy are
        // blocked like its melee.
        if (attacker instanceof Projectile projectile && projectile.getShooter() instanceof LivingEntity shooter) attacker = shooter;
        if (!TheosisRegionOwnership.isOwned(attacker)) return;
        // Damage cancelling through camouflage also needs the player to be sneaking, which the
        // targeting filter does not check.
        if ((attacker instanceof Phantom && phantomProtected(p))
                || (attacker instanceof LivingEntity mob && (plainEnemy(mob) && p.isSneaking()
                && equipped(p,"theosis:rural_camouflage",2) > 0
                && hidden.getOrDefault(p.getUniqueId(),0L) > System.currentTimeMillis()))) event.setCancelled(true);
    }

    /** Prevents natural Phantom spawns near protected players. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void phantomSpawn(CreatureSpawnEvent event) {
        // Only natural Phantom spawns are blocked, checked in a box 16 blocks out horizontally and
        // 64 vertically.
        if (!(event.getEntity() instanceof Phantom) || event.getSpawnReason()!=CreatureSpawnEvent.SpawnReason.NATURAL) return;
        for (Entity entity : event.getEntity().getNearbyEntities(16.0D, 64.0D, 16.0D)) if (entity instanceof Player p
                && TheosisRegionOwnership.isOwned(p) && phantomProtected(p)) { event.setCancelled(true); break; }
    }

    /** Shooting a bow breaks concealment. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void revealShot(EntityShootBowEvent event) {
        if (!(event.getEntity() instanceof Player p)) return;
        hidden.remove(p.getUniqueId()); still.remove(p.getUniqueId());
    }

    /** Consumes a matching material to stitch a chestplate that is about to break. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void repair(PlayerItemDamageEvent e) {
        // Stitching fires only when this hit would use up the remaining durability. For example,
        // max 240 with 238 damage leaves 2: a hit of 2 proceeds, a hit of 1 returns.
        Player p=e.getPlayer(); ItemStack item=e.getItem(); if (!good(p)
                || equipped(p,"theosis:emergency_stitch",2)==0 || !item.equals(p.getInventory().getChestplate())
                || !(item.getItemMeta() instanceof Damageable damage) || damage.isUnbreakable()
                || item.getType().getMaxDurability()-damage.getDamage() > e.getDamage()
                || remaining(p,"theosis:emergency_stitch")>0) return;
        // Repair material comes from the name prefix; any other chestplate, such as chainmail,
        // costs an iron ingot.
        String type=item.getType().name(); Material cost=type.startsWith("DIAMOND")?Material.DIAMOND:type.startsWith("NETHERITE")?Material.NETHERITE_INGOT:type.startsWith("GOLD")?Material.GOLD_INGOT:type.startsWith("COPPER")?Material.COPPER_INGOT:type.startsWith("LEATHER")?Material.LEATHER:Material.IRON_INGOT;
        // If the material cannot be consumed, nothing is repaired and no cooldown is committed.
        // Repair (default 20) is subtracted, with a floor of 0.
        if (!consume(p,cost,1)) return; damage.setDamage(Math.max(0, damage.getDamage()-(int)setting("theosis:emergency_stitch","repair",20.0D)));
        item.setItemMeta(damage);
        commit(p,"theosis:emergency_stitch"); message(p,"theosis:emergency_stitch","actionbar_proc");
    }

    /**
     * Teleports to the last safe foothold on void damage.
     *
     * <p>The damage event stays cancelled even if the teleport does not complete.</p>
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void voidFall(EntityDamageEvent e) {
        // Only VOID damage counts. The moving check stops repeated void ticks from starting a
        // second rescue while one teleport is pending.
        if (!(e.getEntity() instanceof Player p) || e.getCause() != EntityDamageEvent.DamageCause.VOID
                || !good(p) || equipped(p,"theosis:last_foothold",0) == 0 || moving.contains(p.getUniqueId())) return;
        SafePoint point=supports.get(p.getUniqueId()); String id="theosis:last_foothold";
        // The foothold must be younger than history_ms (default 6000), in the same world and still
        // safe now. Food level must be at least hunger_cost (default 8), which is charged only
        // after the teleport succeeds.
        if (point==null || System.currentTimeMillis()-point.time() > setting(id,"history_ms",6000.0D)
                || !p.getWorld().equals(point.location().getWorld()) || !SafePerkLanding.safe(point.location())
                || remaining(p,id)>0 || p.getFoodLevel() < setting(id,"hunger_cost",8.0D)) return;
        // The flag and cooldown are set before the teleport starts. The completion hops back to
        // the player's scheduler, and both callbacks release the moving flag so it is not left
        // set.
        moving.add(p.getUniqueId()); e.setCancelled(true); commit(p,id);
        TheosisTeleport.teleport(p,point.location()).whenComplete((ok,error) -> TheosisScheduler.entity(module.plugin(), p, () -> {
            moving.remove(p.getUniqueId());
            if (!closed && error==null && Boolean.TRUE.equals(ok)) { hunger(p,id); p.setFallDistance(0); message(p,id,"actionbar_proc"); }
        }, () -> moving.remove(p.getUniqueId())));
    }

    /** Looks up the block interaction range attribute under either known field name. */
    private static Attribute resolveReach() {
        // Tries the two field names in order and returns the first that exists.
        for (String name : new String[] {"PLAYER_BLOCK_INTERACTION_RANGE","BLOCK_INTERACTION_RANGE"})
            try { return (Attribute)Attribute.class.getField(name).get(null); } catch (ReflectiveOperationException ignored) { }
        return null;
    }

    /** Keeps the single reach modifier in sync with the desired bonus. */
    private void syncReach(Player p, int level) {
        if (reachAttribute == null) return;
        AttributeInstance instance = p.getAttribute(reachAttribute); if (instance == null) return;
        // A bonus applies only while worn, sneaking and more than combat_ms (default 10000) since
        // the last combat. It is clamped to between 0 and 2 and is otherwise 0.
        double desired = level > 0 && p.isSneaking()
                && System.currentTimeMillis()-combat.getOrDefault(p.getUniqueId(),0L)
                > setting("theosis:artisans_posture","combat_ms",10000D)
                ? Math.clamp(value("theosis:artisans_posture","reach",level,1.0),0.0,2.0) : 0;
        AttributeModifier current = null;
        // If the existing modifier already has the desired amount, nothing changes. Otherwise the
        // old one is removed and a new one is added only for a positive amount.
        for (AttributeModifier modifier : instance.getModifiers()) if (modifier.getUniqueId().equals(REACH_ID)) current=modifier;
        if (current!=null && current.getAmount()==desired) return; if (current!=null) instance.removeModifier(current);
        if (desired > 0) {
            // Named with a fixed id, so the next sync can match it by REACH_ID.
            AttributeModifier modifier=new AttributeModifier(REACH_ID,"theosis_artisans_posture",desired,AttributeModifier.Operation.ADD_NUMBER);
            // Prefer a transient modifier where the API offers one.
            try { instance.getClass().getMethod("addTransientModifier", AttributeModifier.class).invoke(instance, modifier); }
            catch (ReflectiveOperationException legacy) { instance.addModifier(modifier); }
        }
    }

    @EventHandler
    public void quit(PlayerQuitEvent e) {
        // Quit removes the reach modifier and releases any pending rescue flag.
        syncReach(e.getPlayer(),0); moving.remove(e.getPlayer().getUniqueId());
    }

    @EventHandler
    public void died(PlayerDeathEvent e) {
        // Death clears the player's perk state through clearPlayer and removes the reach modifier.
        clearPlayer(e.getEntity().getUniqueId());
        syncReach(e.getEntity(),0);
    }

    @Override
    public void close() {
        // Removes reach modifiers from owned online players and clears pending rescues before the
        // base close runs.
        for (Player p : Bukkit.getOnlinePlayers()) if (TheosisRegionOwnership.isOwned(p)) syncReach(p,0);
        moving.clear(); super.close();
    }

}
