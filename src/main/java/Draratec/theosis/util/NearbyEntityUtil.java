/*
 * Bounding-box entity queries around a point that keep only entities for which
 * TheosisRegionOwnership.isOwned is true. players collects all matching players, and firstPlayer
 * returns the first one that passes an optional filter. living collects living entities using a
 * separate radius per axis. A null world or center gives an empty list or null.
 */
package draratec.theosis.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public final class NearbyEntityUtil {
  private NearbyEntityUtil() {
  }

  public static List<Player> players(World world, Location center, double radius) {
    List<Player> result = new ArrayList<>();
    // Each radius is a half-extent per axis, so radius 5 searches a 10-block cube rather than a
    // sphere. A negative radius returns an empty list.
    if (world == null || center == null || radius < 0) {
      return result;
    }
    for (Entity entity : world.getNearbyEntities(center, radius, radius, radius)) {
      if (!TheosisRegionOwnership.isOwned(entity)
          || !(entity instanceof Player player)) {
        continue;
      }
      result.add(player);
    }
    return result;
  }

  public static Player firstPlayer(
      World world, Location center, double radius, Predicate<Player> filter) {
    if (world == null || center == null || radius < 0) {
      return null;
    }
    for (Entity entity : world.getNearbyEntities(center, radius, radius, radius)) {
      // A null filter accepts any owned player, and "first" follows the iteration order of
      // getNearbyEntities.
      if (TheosisRegionOwnership.isOwned(entity)
          && entity instanceof Player player
          && (filter == null || filter.test(player))) {
        return player;
      }
    }
    return null;
  }

  public static List<LivingEntity> living(
      World world, Location center, double xRadius, double yRadius, double zRadius) {
    List<LivingEntity> result = new ArrayList<>();
    if (world == null || center == null) {
      return result;
    }
    // Radii are passed through unchecked, unlike the player queries.
    for (Entity entity : world.getNearbyEntities(center, xRadius, yRadius, zRadius)) {
      if (TheosisRegionOwnership.isOwned(entity)
          && entity instanceof LivingEntity living) {
        result.add(living);
      }
    }
    return result;
  }
}
