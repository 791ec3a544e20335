/*
 * Decides where a random boss event happens in a world: it picks the player nearest the world
 * spawn, gives up if three flagged bosses are already within 30 blocks of that player, and
 * otherwise returns a promotable non-boss mob in that range or spawns a configured type on a free
 * spot min to max blocks away. Boss status is read from the persistent-data flag key the caller
 * passes in. It only returns a candidate; promotion and tracking stay with BossService.
 */
package Draratec.theosis.boss;

import Draratec.theosis.TheosisPlugin;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

/** Encapsula la lógica de “¿dónde y cuándo intentar spawnear?”. */
public final class BossSpawnController {

    private final TheosisPlugin plugin;
    private final BossConfig cfg;
    private final BossRegistry registry;
    private final Predicate<World> worldAllowed;

    private final int randomSpawnMinDist;
    private final int randomSpawnMaxDist;

    /**
     * Radius in blocks for both the boss count and the search for existing mobs.
     */
    private static final int RANGE_BLOCKS = 30;
    /**
     * Bosses allowed near the chosen player before an event is skipped.
     */
    private static final int AREA_CAP = 3;

    public BossSpawnController(
            TheosisPlugin plugin,
            BossConfig cfg,
            BossRegistry registry,
            Predicate<World> worldAllowed,
            int minDist, int maxDist
    ){
        this.plugin = plugin;
        this.cfg = cfg;
        this.registry = registry;
        this.worldAllowed = worldAllowed;
        this.randomSpawnMinDist = minDist;
        this.randomSpawnMaxDist = maxDist;
    }

    /** Busca o spawnea una entidad candidata para un evento aleatorio. Devuelve la entidad o null. */
    public LivingEntity tryFireEvent(World w, NamespacedKey bossFlagKey) {
        if (w == null || !worldAllowed.test(w)) return null;

        Player p = pickPlayer(w);
        if (p == null) return null;

        // e.g. with three flagged bosses within 30 blocks the event is dropped and nothing spawns.
        if (countNearbyBosses(p.getLocation(), bossFlagKey, RANGE_BLOCKS) >= AREA_CAP) return null;

        LivingEntity target = findPromotableNearby(w, p.getLocation(), bossFlagKey, RANGE_BLOCKS);
        if (target == null) {
            // Distances come from BossService, already clamped there to a min of at least 2 and a
            // max of at least min.
            Location spawn = safeNearby(p.getLocation(), randomSpawnMinDist, randomSpawnMaxDist);
            if (spawn == null) return null;
            EntityType t = pickTypeFromConfig();
            target = (LivingEntity) w.spawnEntity(spawn, t);
        }
        return target;
    }

    // ---------- helpers ----------
    private Player pickPlayer(World w){
        Player best=null; double bd=Double.MAX_VALUE;
        for (Player pl: w.getPlayers()){
            if (!pl.isValid() || pl.isDead()) continue;
            if (pl.getGameMode()==GameMode.SPECTATOR) continue;
            double d = pl.getLocation().distanceSquared(w.getSpawnLocation());
            if (d<bd){ bd=d; best=pl; }
        }
        return best;
    }

    /** usa el NamespacedKey del promotion engine para contar bosses cercanos */
    private int countNearbyBosses(Location center, NamespacedKey bossFlagKey, int range){
        // A mob counts only when the flag is stored as a BYTE; squared distance avoids a square
        // root.
        double r2 = range*range; int n=0;
        for (LivingEntity e : center.getWorld().getLivingEntities()){
            if (e.getPersistentDataContainer().has(bossFlagKey, PersistentDataType.BYTE)
                    && e.getLocation().distanceSquared(center) <= r2) n++;
        }
        return n;
    }

    /**
     * Returns the first match in the world's entity order, not the nearest one.
     */
    private LivingEntity findPromotableNearby(World w, Location center, NamespacedKey bossFlagKey, int range){
        double r2 = range*range;
        for (LivingEntity e : w.getLivingEntities()){
            if (e.isDead() || !e.isValid()) continue;
            // Already flagged mobs are skipped so a boss is not picked for promotion again.
            if (e.getPersistentDataContainer().has(bossFlagKey, PersistentDataType.BYTE)) continue;
            if (!registry.isPromotable(e)) continue;
            if (e.getLocation().distanceSquared(center) <= r2) return e;
        }
        return null;
    }

    private EntityType pickTypeFromConfig(){
        // Same picking rule as BossService: six random tries, unknown names skipped, SKELETON as
        // fallback.
        for (int i=0;i<6;i++){
            String name = cfg.mobTypes.isEmpty() ? "SKELETON"
                    : cfg.mobTypes.get(ThreadLocalRandom.current().nextInt(cfg.mobTypes.size()));
            try{ return EntityType.valueOf(name.toUpperCase(Locale.ROOT)); }catch(IllegalArgumentException ignored){}
        }
        return EntityType.SKELETON;
    }

    // ---------- wrapper a BossSafetyUtil ----------
    private Location safeNearby(Location base, int min, int max){
        return BossSafetyUtil.safeNearby(base, min, max);
    }
}
