/*
 * Builds the display transformation for one point in a repeating 160-tick cycle: the object turns
 * once around its vertical axis and rises and falls twice per turn around a base height.
 */
package draratec.theosis.modules.arcaneanvil;

import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class ArcaneAnvilAnimation {

    static final int STEP_TICKS = 4;
    static final int LOOP_TICKS = 160;

    private ArcaneAnvilAnimation() {
    }

    // One full turn per loop, bobbing up and down twice per turn.
    static Transformation crystal(int stepTick) {
        // floorMod keeps any tick, negative ones too, inside 0..159 before scaling to radians;
        // tick 40 gives t = π/2, a quarter turn, and sin(π) = 0 leaves the height at 0.875.
        double t = Math.floorMod(stepTick, LOOP_TICKS) * Math.PI * 2.0 / LOOP_TICKS;
        return new Transformation(
                new Vector3f(0.0f, (float) (0.875 + 0.055 * Math.sin(t * 2.0)), 0.0f),
                new Quaternionf().rotationY((float) t),
                new Vector3f(1.0f, 1.0f, 1.0f),
                new Quaternionf()
        );
    }

}
