/*
 * Particle effects for tagged shelves. One is a repeating coloured burst above a chiseled
 * bookshelf, and one is a dotted line from a shelf to a table. The burst colour comes from the
 * shelf type.
 */
package Draratec.theosis.enchant;

import Draratec.theosis.TheosisPlugin;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public final class ShelfParticles {
    private ShelfParticles() {}

    public static void showForTicks(Block shelf, ShelfType type, int ticks, int every) {
        TheosisPlugin pl = TheosisPlugin.inst();
        // The task runs at once and then every `every` ticks, taking `every` off the remaining
        // budget each time. With ticks 40 and every 10 it bursts four times and cancels on the
        // fifth run. It also stops early once the block is no longer a chiseled bookshelf.
        new BukkitRunnable() {
            int left = ticks;
            @Override public void run() {
                if (left <= 0 || shelf.getType() != Material.CHISELED_BOOKSHELF) { cancel(); return; }
                burst(shelf, type);
                left -= every;
            }
        }.runTaskTimer(pl, 0L, every);
    }

    public static void linkGlyphs(Block shelf, Block table, int points) {
        World w = shelf.getWorld();
        Location a = shelf.getLocation().add(0.5, 1.2, 0.5);
        Location b = table.getLocation().add(0.5, 1.2, 0.5);
        Vector dv = b.toVector().subtract(a.toVector());
        double len = dv.length();
        // A shelf and table at the same spot give no direction to normalize, so nothing is drawn.
        if (len <= 0.001) return;
        dv.normalize();
        for (int i = 0; i < points; i++) {
            // t runs from 0 to 1, so the first point sits on the shelf and the last on the table.
            // With 5 points they fall at 0, 0.25, 0.5, 0.75 and 1 of the length.
            double t = (double)i / (double)(points - 1);
            Location pt = a.clone().add(dv.clone().multiply(t * len));
            w.spawnParticle(Particle.ENCHANTED_HIT, pt, 1, 0, 0, 0, 0);
        }
    }

    private static void burst(Block shelf, ShelfType type) {
        World w = shelf.getWorld();
        Location c = shelf.getLocation().add(0.5, 1.05, 0.5);
        Particle.DustOptions dust = new Particle.DustOptions(color(type), 1.2f);
        w.spawnParticle(Particle.DUST, c, 12, 0.35, 0.15, 0.35, 0.0, dust);
        w.spawnParticle(Particle.END_ROD, c.clone().add(0, 0.15, 0), 4, 0.2, 0.1, 0.2, 0.01);
    }

    /**
     * Each of the three shelf types has its own dust colour.
     */
    private static Color color(ShelfType t) {
        return switch (t) {
            case QUANTA -> Color.fromRGB(64, 255, 255);
            case ETHERNA -> Color.fromRGB(190, 120, 255);
            case ARCANA -> Color.fromRGB(255, 200, 40);
        };
    }
}
