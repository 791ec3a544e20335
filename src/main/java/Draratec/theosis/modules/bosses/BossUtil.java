package draratec.theosis.modules.bosses;

import java.util.function.BiConsumer;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Small static helpers shared by the boss service, the spawn search and the boss kits.
 */
public final class BossUtil {

  /**
   * A command spawn may move at most this many blocks up or down its own column, so it stays in
   * the chunk and inside the border the caller already checked.
   */
  private static final int COMMAND_SPAWN_VERTICAL_SEARCH = 3;

  private BossUtil() {}

  /**
   * Ambient, with particles and icon, like the older boss effects. Durations are in ticks.
   */
  public static PotionEffect effect(PotionEffectType type, int durationTicks, int amplifier) {
    return new PotionEffect(type, durationTicks, amplifier, true, true, true);
  }

  /**
   * Feet and head must be air over a solid floor that does not hurt. Heights within two blocks of
   * the world's bottom or top never count, which also keeps y-1 and y+1 inside the world.
   */
  public static boolean isSafeStand(Location loc) {
    if (loc == null || loc.getWorld() == null) return false;
    World w = loc.getWorld();
    int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
    if (y <= w.getMinHeight() + 1) return false;
    if (y >= w.getMaxHeight() - 2) return false;
    Material feet = w.getBlockAt(x, y, z).getType();
    Material head = w.getBlockAt(x, y + 1, z).getType();
    Material floor = w.getBlockAt(x, y - 1, z).getType();
    return feet.isAir() && head.isAir() && isGoodFloor(floor);
  }

  /**
   * Runs action for every online player in center's world within radius, each on that player's own
   * thread, where the distance is measured. The Location handed over is a copy of center, for use
   * as the sound position.
   */
  public static void forNearbyPlayers(TheosisPlugin plugin, Location center, double radius,
                                      BiConsumer<Player, Location> action) {
    World world = center.getWorld();
    Location origin = center.clone();
    double radiusSquared = radius * radius;
    for (Player player : Bukkit.getOnlinePlayers()) {
      TheosisScheduler.entity(plugin, player, () -> {
        if (!player.isOnline() || !world.equals(player.getWorld())) return;
        if (player.getLocation().distanceSquared(origin) > radiusSquared) return;
        action.accept(player, origin.clone());
      });
    }
  }

  /**
   * The nearest safe stand in the requested block column, centred on the block: the requested
   * height first, then one up, one down, and so on up to three. Null when none is safe.
   */
  public static Location resolveCommandSpawn(Location requested) {
    World world = requested.getWorld();
    int x = requested.getBlockX(), y = requested.getBlockY(), z = requested.getBlockZ();
    for (int offset = 0; offset <= COMMAND_SPAWN_VERTICAL_SEARCH; offset++) {
      Location above = new Location(world, x + 0.5, y + offset, z + 0.5, requested.getYaw(), requested.getPitch());
      if (isSafeStand(above)) return above;
      if (offset == 0) continue;
      Location below = new Location(world, x + 0.5, y - offset, z + 0.5, requested.getYaw(), requested.getPitch());
      if (isSafeStand(below)) return below;
    }
    return null;
  }

  private static boolean isGoodFloor(Material m) {
    if (!m.isSolid()) return false;
    // Only solid materials reach this list, so it screens out the solid blocks that hurt.
    return switch (m) {
      case LAVA, WATER, FIRE, SOUL_FIRE, CAMPFIRE, SOUL_CAMPFIRE, CACTUS, MAGMA_BLOCK -> false;
      default -> true;
    };
  }
}
