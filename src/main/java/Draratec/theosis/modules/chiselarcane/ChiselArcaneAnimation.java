/*
 * Pure functions that compute display transformations for a looping animation. A crystal spins
 * once and bobs twice per 120-tick loop, and three shards rise, grow, shrink and spin on staggered
 * 60-tick cycles. Both feed pose, which builds a translation, a yaw rotation and a uniform scale.
 */
package draratec.theosis.modules.chiselarcane;

import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class ChiselArcaneAnimation {
    static final int STEP_TICKS = 4;
    static final int LOOP_TICKS = 120;
    private static final double TAU = Math.PI * 2.0D;

    private ChiselArcaneAnimation() {
    }

    static Transformation crystal(int tick) {
        // floorMod keeps negative ticks inside 0..119; for example, tick 30 gives angle π/2.
        double angle = TAU * Math.floorMod(tick, LOOP_TICKS) / LOOP_TICKS;
        return pose(
                -0.01874999999999999D,
                0.9437500000000001D + 0.018D * Math.sin(angle * 2.0D),
                -0.012500000000000011D,
                angle,
                1.0D
        );
    }

    static Transformation shard(int tick, int index) {
        // Each index shifts the cycle by 20 ticks, so shards 0, 1 and 2 are a third of a cycle
        // apart.
        double phase = Math.floorMod(tick + index * 20, 60) / 60.0D;
        double angle = TAU * phase + index * TAU / 3.0D;
        // Scale is 0 during the first and last 8% of the cycle and follows a half sine in between,
        // peaking at 1 at phase 0.5.
        double scale = phase <= 0.08D || phase >= 0.92D ? 0.0D : Math.sin(Math.PI * (phase - 0.08D) / 0.84D);
        return pose(
                (13.5D + 0.65D * Math.cos(angle) - 8.0D) / 16.0D,
                (22.1D + phase * 5.5D - 8.0D) / 16.0D,
                (11.8D + 0.65D * Math.sin(angle) - 8.0D) / 16.0D,
                angle,
                scale
        );
    }

    private static Transformation pose(double x, double y, double z, double yaw, double scale) {
        return new Transformation(
                new Vector3f((float) -x, (float) y, (float) -z),
                new Quaternionf().rotationY((float) yaw),
                new Vector3f((float) scale),
                new Quaternionf()
        );
    }
}
