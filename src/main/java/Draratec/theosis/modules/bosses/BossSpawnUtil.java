/*
 * Looks for a boss spawn spot on a random ring around a player. It makes up to 28 random tries
 * between the configured minimum and maximum distance and skips points whose chunk is not owned.
 * At each remaining point it scans a column downward for a spot BossUtil accepts and the optional
 * predicate does not reject. Returns null when every try fails.
 */
package draratec.theosis.modules.bosses;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.util.TheosisRegionOwnership;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class BossSpawnUtil {

  /**
   * @param blocked optional predicate that rejects candidate spawn locations
   */
  public static Location findSpawn(
      TheosisPlugin plugin,
      ConfigService config,
      Player owner,
      Predicate<Location> blocked
  ) {
    World w = owner.getWorld();
    int minD = config.bosses().getInt("bosses.spawn.min_distance", 24);
    int maxD = config.bosses().getInt("bosses.spawn.max_distance", 64);
    int netherMaxY = config.bosses().getInt("bosses.spawn.nether_max_y", 125);
    boolean stopBelowLava = config.bosses().getBoolean("bosses.lava_safety.prevent_spawns_below_lava", true);

    Location base = owner.getLocation();

    for (int tries = 0; tries < 28; tries++) {
      // The 0.001 lets the maximum distance be reached, because the bound is exclusive.
      // ThreadLocalRandom throws when the minimum is not below this bound, so a configured minimum
      // larger than the maximum fails.
      double dist = ThreadLocalRandom.current().nextDouble(minD, maxD + 0.001);
      double ang = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);

      int x = base.getBlockX() + (int) Math.round(Math.cos(ang) * dist);
      int z = base.getBlockZ() + (int) Math.round(Math.sin(ang) * dist);

      // Shifting by 4 turns block coordinates into chunk coordinates and floors negatives, so -1
      // gives chunk -1.
      if (!TheosisRegionOwnership.isOwned(w, x >> 4, z >> 4)) continue;

      if (w.getEnvironment() == World.Environment.NETHER) {
        // The scan starts at the player's Y capped at nether_max_y and runs down to Y 20; for
        // example, a player at Y 40 gives 40 down to 20.
        int startY = Math.min(base.getBlockY(), netherMaxY);

        for (int y = startY; y >= 20; y--) {
          Location loc = new Location(w, x + 0.5, y, z + 0.5);

          if (stopBelowLava) {
            Block blk = loc.getBlock();
            // Lava at a candidate block ends this column's scan, so no spot below it is tried and
            // the next random point is used.
            if (blk.getType() == Material.LAVA) break;
          }

          if (BossUtil.isSafeStand(loc) && !isBlocked(blocked, loc)) return loc;
        }
      } else {
        // Tries the block above the highest block first, then scans down to 25 blocks below it,
        // but never below Y 5.
        int top = w.getHighestBlockYAt(x, z);
        Location loc = new Location(w, x + 0.5, top + 1, z + 0.5);
        if (BossUtil.isSafeStand(loc) && !isBlocked(blocked, loc)) return loc;

        for (int y = top; y >= Math.max(5, top - 25); y--) {
          Location loc2 = new Location(w, x + 0.5, y, z + 0.5);

          if (stopBelowLava) {
            Block blk = loc2.getBlock();
            if (blk.getType() == Material.LAVA) break;
          }

          if (BossUtil.isSafeStand(loc2) && !isBlocked(blocked, loc2)) return loc2;
        }
      }
    }
    return null;
  }

  private static boolean isBlocked(Predicate<Location> blocked, Location loc) {
    return blocked != null && blocked.test(loc);
  }
}
