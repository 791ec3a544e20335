/*
 * Draws a temporary vertical particle column above a location. It runs as a repeating
 * region-scheduled task, which cancels itself after a configured number of runs or once the world
 * is disabled in config.
 */
package draratec.theosis.modules.bosses;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;

public final class BossBeamEffect {

  public static void startBeam(TheosisPlugin plugin, Location base, ConfigService config) {
    if (plugin == null || config == null) return;
    if (base == null || base.getWorld() == null) return;
    if (config.isWorldDisabled(base)) return;

    if (!config.bosses().getBoolean("bosses.announce.beam_enabled", true)) return;

    final int duration = config.bosses().getInt("bosses.announce.beam_duration_ticks", 120);
    if (duration <= 0) return;

    final int stepY = Math.max(1, config.bosses().getInt("bosses.announce.beam_step_y", 2));
    final World w = base.getWorld();

    // The top of the beam is capped at 90 blocks above the base block and one block below the
    // world's max height.
    final int maxY = Math.min(w.getMaxHeight() - 1, base.getBlockY() + 90);

    // A one-element array lets the lambda change the run counter. With a duration of 120, runs 0
    // to 119 draw the beam and the run that sees 120 cancels the task.
    final int[] ticks = new int[] { 0 };

    TheosisScheduler.regionTimer(plugin, base, task -> {
      if (ticks[0]++ >= duration) {
        task.cancel();
        return;
      }
      if (config.isWorldDisabled(w)) {
        task.cancel();
        return;
      }

      Location l = base.clone().add(0, 0.25, 0);
      // The base Y is the base block's Y, because 0.25 does not cross a block boundary; for
      // example, base 64, step 2 and maxY 154 give 46 points. The beam is skipped on a run when
      // maxY is below the base.
      for (int y = l.getBlockY(); y <= maxY; y += stepY) {
        l.setY(y + 0.25);

        w.spawnParticle(Particle.END_ROD, l, 1, 0.05, 0.05, 0.05, 0.0);

        w.spawnParticle(Particle.PORTAL, l, 2, 0.12, 0.12, 0.12, 0.0);
      }
    }, 1L, 2L);
  }
}
