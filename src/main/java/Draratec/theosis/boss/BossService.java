/*
 * Runs the boss lifecycle per world. A repeating tick checks each allowed world's next event time;
 * when due, BossSpawnController finds or spawns a mob near the player closest to world spawn, and
 * the promotion engine turns it into a boss owned by that player. Active bosses live in a shared
 * BossState that the tick, the per-boss bar tasks and the lifecycle listener all use. The tick
 * also despawns bosses left unhurt for five minutes, shows each bar to its owner only within
 * range, and pulls bosses back when they fall far below their owner. start begins this; stop ends
 * the tick and clears all state.
 */
package Draratec.theosis.boss;

import Draratec.theosis.TheosisPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scheduler.BukkitTask;

public class BossService {
    /**
     * Five minutes, used both for the never-hit-by-owner check after spawn and for the idle check
     * since the last recorded damage.
     */
    private static final long DESPAWN_IF_NOT_DAMAGED_MS = 5 * 60 * 1000L;
    /**
     * A boss more than this many blocks below its owner is moved back near the owner.
     */
    private static final int ALTURA_MAX_ABAJO_DEL_DUENO = 16;

    private final TheosisPlugin plugin;
    private final BossConfig cfg;

    /**
     * Wall-clock millis of the next random event per world; a world with no entry, such as one
     * loaded after start, never fires.
     */
    private final Map<World, Long> nextEventAt = new HashMap<>();
    /**
     * Set by forceSpawnNear; until this time random events in that world are skipped.
     */
    private final Map<World, Long> manualGuardUntil = new HashMap<>();
    private final Set<String> disabledWorlds;

    private final int randomSpawnMinDist;
    private final int randomSpawnMaxDist;

    private final BossState state = new BossState();

    private final BossNameService names;
    private final BossRegistry registry;
    private final BossSpawnController spawnController;
    private final BossEquipmentService equipmentService;
    private final BossPromotionEngine promotionEngine;

    private BukkitTask tickTask;

    public BossService(TheosisPlugin plugin, BossConfig cfg) {
        this.plugin = plugin;
        // A null config falls back to loading it from the plugin.
        this.cfg = cfg != null ? cfg : BossConfig.load(plugin);

        FileConfiguration conf = plugin.getConfig();
        Set<String> disabled = new HashSet<>();
        // Blank names are dropped and the rest trimmed, so stray spaces in the config list still
        // match world names.
        for (String name : conf.getStringList("bosses.disabled_worlds")) {
            if (name != null && !name.isBlank()) disabled.add(name.trim());
        }
        this.disabledWorlds = Collections.unmodifiableSet(disabled);

        // Min is kept at 2 or more and max at least min; e.g. a configured min 1 and max 0 become
        // 2 and 2.
        int minD = Math.max(2, conf.getInt("bosses.random_spawn_distance.min", 10));
        int maxD = Math.max(minD, conf.getInt("bosses.random_spawn_distance.max", 24));
        this.randomSpawnMinDist = minD;
        this.randomSpawnMaxDist = maxD;

        this.names = new BossNameService(plugin);
        this.registry = new BossRegistry();

        // The spawn controller gets the same world filter, so disabled worlds are excluded on both
        // sides.
        Predicate<World> allowed = this::isWorldAllowed;
        this.spawnController = new BossSpawnController(plugin, this.cfg, registry, allowed, minD, maxD);
        this.equipmentService = new BossEquipmentService(plugin, this.cfg, registry);
        this.promotionEngine = new BossPromotionEngine(plugin, this.cfg, names, registry, equipmentService);
    }

    public BossService(TheosisPlugin plugin) {
        this(plugin, BossConfig.load(plugin));
    }

    TheosisPlugin plugin() { return plugin; }

    private boolean isWorldAllowed(World w) {
        if (w == null) return false;
        return !disabledWorlds.contains(w.getName());
    }

    public void start() {
        scheduleAllWorlds();
        if (tickTask != null) tickTask.cancel();
        // First tick after 20 server ticks, then every 200 (ten seconds at the normal tick rate).
        tickTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 20L, 200L);
        Listener l = new BossLifecycleListener(this, state, promotionEngine);
        Bukkit.getPluginManager().registerEvents(l, plugin);
    }

    public void stop() {
        if (tickTask != null) { tickTask.cancel(); tickTask = null; }
        // Drops every tracked boss and hides its bar; the entities themselves stay in the world.
        state.clearAll();
    }

    private void scheduleAllWorlds() {
        for (World w : plugin.getServer().getWorlds()) if (isWorldAllowed(w)) scheduleNext(w);
    }

    private void scheduleNext(World w) {
        if (!isWorldAllowed(w)) return;
        // Delay in whole minutes, drawn inclusively between min and max; e.g. 30 and 45 give
        // anything from 30 to 45 minutes. Min is at least 1 and max at least min.
        int min = Math.max(1, cfg.randomSpawnMinutes.min);
        int max = Math.max(min, cfg.randomSpawnMinutes.max);
        int delayMin = ThreadLocalRandom.current().nextInt(min, max + 1);
        nextEventAt.put(w, System.currentTimeMillis() + delayMin * 60_000L);
    }

    private void tick() {
        long now = System.currentTimeMillis();
        // Dead or unloaded bosses are purged first so the bar and timer pass below sees only live
        // ones.
        cleanupInvalid();
        updateBarsAndTimers(now);

        for (World w : plugin.getServer().getWorlds()) {
            if (!isWorldAllowed(w)) continue;
            Long at = nextEventAt.get(w);
            if (at != null && now >= at) {
                tryFireEvent(w);
                // Rescheduled whether or not the event produced a boss, so a failed attempt waits
                // a full new interval.
                scheduleNext(w);
            }
        }
    }

    private void cleanupInvalid() {
        Iterator<Map.Entry<UUID, BossInfo>> it = state.bosses.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, BossInfo> en = it.next();
            Entity e = Bukkit.getEntity(en.getKey());
            // An entity that can no longer be resolved, is dead or is invalid drops out of all
            // three state maps, and its bar is hidden from everyone.
            if (!(e instanceof LivingEntity le) || le.isDead() || !le.isValid()) {
                BossInfo bi = en.getValue();
                if (bi.bar() != null) bi.bar().removeAll();
                state.lastSafeGround.remove(en.getKey());
                state.lastDamageMs.remove(en.getKey());
                it.remove();
            }
        }
    }

    private void tryFireEvent(World w) {
        long now = System.currentTimeMillis();
        Long guard = manualGuardUntil.get(w);
        // Random events stay off for a few seconds after a forced spawn in the same world.
        if (guard != null && now < guard) return;

        LivingEntity target = spawnController.tryFireEvent(w, promotionEngine.bossFlagKey());
        if (target == null) return;

        // Elegir dueño: el jugador válido más cercano al spawn del mundo
        Player owner = pickOwner(w);
        if (owner == null) return;

        promoteToBoss(target, owner);
    }

    /**
     * Same rule as the spawn controller's player pick: the living, non-spectator player nearest
     * the world spawn, first one kept on a tie, so the owner normally is the player the target was
     * found or spawned near.
     */
    private Player pickOwner(World w){
        Player best=null; double bd=Double.MAX_VALUE;
        for (Player pl: w.getPlayers()){
            if (!pl.isValid() || pl.isDead()) continue;
            if (pl.getGameMode()==GameMode.SPECTATOR) continue;
            double d = pl.getLocation().distanceSquared(w.getSpawnLocation());
            if (d<bd){ bd=d; best=pl; }
        }
        return best;
    }

    /** Fuerza un spawn cerca de un jugador. */
    public boolean forceSpawnNear(Player p) {
        if (p == null || !p.isValid()) return false;
        if (!isWorldAllowed(p.getWorld())) return false;
        // The spot is chosen now, 2 to 6 blocks from the player; the entity appears 40 ticks (two
        // seconds) later at that spot even if the player has moved.
        Location spawn = safeNearby(p.getLocation(), 2, 6);
        if (spawn == null) return false;

        plugin.getServer().getScheduler().runTaskLater(plugin, ()->{
            EntityType t = pickTypeFromConfig();
            LivingEntity e = (LivingEntity) spawn.getWorld().spawnEntity(spawn, t);
            promoteToBoss(e, p);
        }, 40L);
        // Blocks random events in this world for 4 seconds, set while the delayed spawn is
        // pending.
        manualGuardUntil.put(p.getWorld(), System.currentTimeMillis()+4000);
        return true;
    }

    private EntityType pickTypeFromConfig() {
        // Up to six random picks from the configured names; unknown names are skipped, an empty
        // list gives SKELETON at once, and six misses also fall back to SKELETON.
        for (int i = 0; i < 6; i++) {
            String name = cfg.mobTypes.isEmpty() ? "SKELETON" : cfg.mobTypes.get(ThreadLocalRandom.current().nextInt(cfg.mobTypes.size()));
            try { return EntityType.valueOf(name.toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ignore) {}
        }
        return EntityType.SKELETON;
    }

    public void promoteToBoss(LivingEntity entity, Player owner) {
        // Entities in disabled worlds are left as they are and not tracked.
        if (!isWorldAllowed(entity.getWorld())) return;
        BossInfo bi = promotionEngine.promoteToBoss(entity, owner);
        state.bosses.put(entity.getUniqueId(), bi);
        // The damage timer starts at promotion, so the five-minute idle despawn counts from here
        // until newer damage is recorded.
        state.lastDamageMs.put(entity.getUniqueId(), System.currentTimeMillis());
        rememberSafeGround(entity);

        // Refresco de la barra de vida cada segundo
        BossBar bar = bi.bar();
        if (bar != null) {
            // Each boss with a bar gets its own task every 20 ticks; progress is current health
            // over the max-health attribute, clamped to 0..1, e.g. 30 of 60 gives 0.5. Once the
            // boss dies, becomes invalid or leaves the tracked map, the task removes the entry,
            // hides the bar and cancels itself.
            plugin.getServer().getScheduler().runTaskTimer(plugin, task-> {
                if (!entity.isDead() && entity.isValid() && state.bosses.containsKey(entity.getUniqueId())) {
                    AttributeInstance max = entity.getAttribute(Attribute.GENERIC_MAX_HEALTH);
                    if (max != null) bar.setProgress(Math.max(0.0, Math.min(1.0, entity.getHealth() / max.getValue())));
                } else {
                    BossInfo removed = state.bosses.remove(entity.getUniqueId());
                    if (removed != null && removed.bar() != null) removed.bar().removeAll();
                    task.cancel();
                }
            }, 20L, 20L);
        }
    }

    /**
     * Clears one boss from all three maps and hides its bar; an untracked id leaves everything as
     * it was.
     */
    public void removeActive(UUID id) {
        BossInfo bi = state.bosses.remove(id);
        if (bi != null && bi.bar() != null) bi.bar().removeAll();
        state.lastDamageMs.remove(id);
        state.lastSafeGround.remove(id);
    }

    private void updateBarsAndTimers(long now) {
        // Iterates a copy of the keys because removeActive changes the map during the loop.
        for (UUID id : new ArrayList<>(state.bosses.keySet())) {
            BossInfo bi = state.bosses.get(id);
            Entity ent = Bukkit.getEntity(id);
            if (!(ent instanceof LivingEntity le) || le.isDead() || !le.isValid()) { removeActive(id); continue; }

            // Despawn si el dueño nunca lo golpeó a tiempo
            if (bi.lastHitByOwnerAt() < 0L && (now - bi.spawnedAt() >= DESPAWN_IF_NOT_DAMAGED_MS)) {
                // A negative lastHitByOwnerAt means the owner has not hit it yet; five minutes
                // after spawnedAt the entity is removed from the world and from tracking.
                le.remove(); removeActive(id); continue;
            }

            // Radio de visibilidad por owner
            if (bi.bar() != null) {
                // The bar is shown to the owner only within proxRadius, compared as squared
                // distances; e.g. radius 32 gives 1024, so an owner 30 blocks away (900) sees it
                // and one 40 away (1600) does not.
                Player owner = Bukkit.getPlayer(bi.ownerId());
                if (owner != null && owner.isOnline() && owner.getWorld().equals(le.getWorld())) {
                    double d2 = owner.getLocation().distanceSquared(le.getLocation());
                    double r2 = bi.proxRadius() * bi.proxRadius();
                    boolean shouldSee = d2 <= r2;
                    boolean seeing = bi.bar().getPlayers().contains(owner);
                    if (shouldSee && !seeing) bi.bar().addPlayer(owner);
                    else if (!shouldSee && seeing) bi.bar().removePlayer(owner);
                } else {
                    // With the owner offline or in another world, every viewer is removed from the
                    // bar.
                    for (Player p : new ArrayList<>(bi.bar().getPlayers())) bi.bar().removePlayer(p);
                }
            }

            // idle 5min sin daño
            Long last = state.lastDamageMs.get(id);
            // Second despawn rule: five minutes since the last recorded damage time.
            if (last != null && (now - last) >= DESPAWN_IF_NOT_DAMAGED_MS) { le.remove(); removeActive(id); continue; }

            // mantén cerca del owner si cae muy bajo
            Player owner = Bukkit.getPlayer(bi.ownerId());
            if (owner != null && owner.isOnline() && owner.getWorld().equals(le.getWorld())) {
                double dy = owner.getLocation().getY() - le.getLocation().getY();
                // e.g. owner at y 80 and boss at y 60 gives 20, over the limit of 16, so the boss
                // is moved to a spot 2 to 6 blocks from the owner.
                if (dy > ALTURA_MAX_ABAJO_DEL_DUENO) {
                    Location to = safeNearOwner(owner, 2, 6);
                    if (to != null) le.teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
                    rememberSafeGround(le);
                }
            }
        }
    }

    /**
     * Stores the entity's block-level position in lastSafeGround when it passes isSafeStand, or
     * the block above when that passes instead; otherwise the previous entry is kept.
     */
    private void rememberSafeGround(LivingEntity le) {
        Location here = le.getLocation();
        Location base = here.clone(); base.setY(here.getBlockY());
        if (BossSafetyUtil.isSafeStand(base)) {
            state.lastSafeGround.put(le.getUniqueId(), base);
        } else {
            Location alt = base.clone(); alt.setY(base.getBlockY()+1);
            if (BossSafetyUtil.isSafeStand(alt)) state.lastSafeGround.put(le.getUniqueId(), alt);
        }
    }

    /** helper para reubicaciones cercanas al owner */
    Location safeNearOwner(Player owner, int min, int max){
        Location near = safeNearby(owner.getLocation(), min, max);
        if (near != null) return near;
        // When no spot is found near the owner, falls back to a point offset 8 on x and 16 on z
        // from the world spawn, so this never returns null.
        return owner.getWorld().getSpawnLocation().clone().add(8,0,16);
    }

    /** delega */
    private Location safeNearby(Location base, int min, int max) {
        return BossSafetyUtil.safeNearby(base, min, max);
    }
}
