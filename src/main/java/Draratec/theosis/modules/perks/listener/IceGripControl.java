/*
 * Turns a player's held movement keys into a horizontal velocity correction. input looks up
 * getCurrentInput and its key getters once per player class through ClassValue, and returns null
 * where they are absent. correction then either caps speed when input is unknown or redirects
 * motion onto the direction of the pressed keys, and returns null when movement should stay
 * unchanged.
 */
package draratec.theosis.modules.perks.listener;

import java.lang.reflect.Method;

import org.bukkit.util.Vector;

/**
 * Reads the player's current client input via reflection, tolerating API versions that do not expose it.
 */
final class IceGripControl {
    record Input(boolean forward, boolean backward, boolean left, boolean right, boolean jump) {}

    static boolean moving(Input input) {
        return input != null && (input.forward() || input.backward() || input.left() || input.right());
    }

    private record Access(
            Method input,
            Method forward,
            Method backward,
            Method left,
            Method right,
            Method jump
    ) {}

    /**
     * Cached per runtime class; if any method is missing, the result is an all-null Access, which
     * input treats as no input support.
     */
    private static final ClassValue<Access> ACCESS = new ClassValue<>() {
        @Override
        protected Access computeValue(Class<?> type) {
            try {
                Method input = type.getMethod("getCurrentInput");
                Class<?> keys = input.getReturnType();
                return new Access(
                        input,
                        keys.getMethod("isForward"),
                        keys.getMethod("isBackward"),
                        keys.getMethod("isLeft"),
                        keys.getMethod("isRight"),
                        keys.getMethod("isJump")
                );
            } catch (NoSuchMethodException ex) {
                return new Access(null, null, null, null, null, null);
            }
        }
    };

    private IceGripControl() {}

    static Input input(Object player) {
        Access access = ACCESS.get(player.getClass());
        if (access.input() == null) return null;
        try {
            Object keys = access.input().invoke(player);
            if (keys == null) return null;
            return new Input(
                    (Boolean) access.forward().invoke(keys),
                    (Boolean) access.backward().invoke(keys),
                    (Boolean) access.left().invoke(keys),
                    (Boolean) access.right().invoke(keys),
                    (Boolean) access.jump().invoke(keys)
            );
        } catch (ReflectiveOperationException ex) {
            // Failures that occur after the methods were found are rethrown unchecked instead of
            // being treated as missing input.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Returns null for no change, otherwise a new velocity carrying the given vertical part.
     * Nothing changes below a speed of 0.01 or while jumping. Without input, speed above 1.05 ×
     * cap is scaled down to cap, so movement (0.6, 0) with a cap of 0.5 becomes (0.5, 0).
     */
    static Vector correction(Vector movement, double vertical, float yaw, double cap, Input input) {
        double speed = Math.hypot(movement.getX(), movement.getZ());
        if (speed < 0.01 || input != null && input.jump()) return null;
        if (input == null) {
            return speed > cap * 1.05
                    ? new Vector(movement.getX() * cap / speed, vertical, movement.getZ() * cap / speed)
                    : null;
        }

        int forward = (input.forward() ? 1 : 0) - (input.backward() ? 1 : 0);
        int right = (input.right() ? 1 : 0) - (input.left() ? 1 : 0);
        // When no net key is held, either because none is pressed or because opposite keys cancel,
        // horizontal motion stops outright.
        if (forward == 0 && right == 0) return new Vector(0.0, vertical, 0.0);

        // At yaw 0, forward points to +Z and right to -X; diagonal key combinations are normalized
        // to unit length.
        double angle = Math.toRadians(yaw);
        Vector direction = new Vector(
                -Math.sin(angle) * forward - Math.cos(angle) * right,
                0.0,
                Math.cos(angle) * forward - Math.sin(angle) * right
        ).normalize();

        double aligned = movement.getX() * direction.getX() + movement.getZ() * direction.getZ();
        double lateral = Math.hypot(
                movement.getX() - direction.getX() * aligned,
                movement.getZ() - direction.getZ() * aligned
        );
        // aligned is the speed along the wanted direction and lateral is the sideways remainder.
        // Motion that is within the cap, nearly on line and not reversed is kept. Otherwise it is
        // replaced: with cap 0.5, movement (0.1, 0.3) while pressing forward at yaw 0 has lateral
        // 0.1 and becomes about 0.316 along +Z.
        if (speed <= cap * 1.05 && lateral < 0.025 && aligned >= 0.0) return null;
        return direction.multiply(Math.min(speed, cap)).setY(vertical);
    }
}
