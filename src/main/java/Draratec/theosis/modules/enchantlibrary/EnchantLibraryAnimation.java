/*
 * Produces the looping display transforms for the library's floating book. Both covers rock around
 * a 22.5 degree opening and the book bobs on a 120-tick cycle. A page sweeps across every 60
 * ticks.
 */
package draratec.theosis.modules.enchantlibrary;

import draratec.theosis.util.OptionalStationVisuals;

import org.bukkit.util.Transformation;

final class EnchantLibraryAnimation {
    static final int LOOP_TICKS = 120;

    private EnchantLibraryAnimation() {
    }

    static Transformation cover(int tick, boolean right) {
        double phase = Math.floorMod(tick, LOOP_TICKS) * 2.0 * Math.PI / LOOP_TICKS;
        double opening = Math.toRadians(22.5 + 5.0 * Math.sin(phase));
        return pose(tick, right ? opening : -opening, 1.0);
    }

    static Transformation page(int tick) {
        double phase = Math.floorMod(tick, 60) / 60.0;
        double progress = Math.max(0.0, Math.min(1.0, (phase - 0.08) / 0.84));
        double eased = progress * progress * (3.0 - 2.0 * progress);
        // The page is hidden in the first and last 8% of its cycle. Its scale grows to full size
        // within the first twelfth of its sweep and shrinks over the last twelfth.
        double scale = phase <= 0.08 || phase >= 0.92 ? 0.0 : Math.min(1.0, Math.min(progress, 1.0 - progress) * 12.0);
        return pose(tick, Math.toRadians(25.0 + 130.0 * eased), scale);
    }

    private static Transformation pose(int tick, double spreadYaw, double scale) {
        double phase = Math.floorMod(tick, LOOP_TICKS) * 2.0 * Math.PI / LOOP_TICKS;
        return OptionalStationVisuals.modelPose(0.0, -0.0625 + 0.035 * Math.sin(phase), -0.65625, spreadYaw, scale);
    }
}
