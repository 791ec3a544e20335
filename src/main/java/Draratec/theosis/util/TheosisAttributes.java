/*
 * Resolves attribute constants by field name at class load, trying the GENERIC_-prefixed name and
 * then the unprefixed one, so the same code runs against Bukkit APIs that expose either naming.
 * Fields are read by reflection because a direct reference to a missing field would fail at link
 * time.
 */
package draratec.theosis.util;

import java.lang.reflect.Field;

import org.bukkit.attribute.Attribute;

public final class TheosisAttributes {
    public static final Attribute GENERIC_ARMOR = resolve("GENERIC_ARMOR", "ARMOR");
    public static final Attribute GENERIC_ARMOR_TOUGHNESS = resolve("GENERIC_ARMOR_TOUGHNESS", "ARMOR_TOUGHNESS");
    public static final Attribute GENERIC_ATTACK_DAMAGE = resolve("GENERIC_ATTACK_DAMAGE", "ATTACK_DAMAGE");
    public static final Attribute GENERIC_ATTACK_SPEED = resolve("GENERIC_ATTACK_SPEED", "ATTACK_SPEED");
    public static final Attribute GENERIC_FOLLOW_RANGE = resolve("GENERIC_FOLLOW_RANGE", "FOLLOW_RANGE");
    public static final Attribute GENERIC_KNOCKBACK_RESISTANCE = resolve("GENERIC_KNOCKBACK_RESISTANCE", "KNOCKBACK_RESISTANCE");
    public static final Attribute GENERIC_MAX_ABSORPTION = resolve("GENERIC_MAX_ABSORPTION", "MAX_ABSORPTION");
    public static final Attribute GENERIC_MAX_HEALTH = resolve("GENERIC_MAX_HEALTH", "MAX_HEALTH");
    public static final Attribute GENERIC_MOVEMENT_SPEED = resolve("GENERIC_MOVEMENT_SPEED", "MOVEMENT_SPEED");
    public static final Attribute GENERIC_SCALE = resolve("GENERIC_SCALE", "SCALE");
    public static final Attribute GENERIC_STEP_HEIGHT = resolve("GENERIC_STEP_HEIGHT", "STEP_HEIGHT");

    private TheosisAttributes() {}

    private static Attribute resolve(String legacyName, String modernName) {
        Attribute value = read(legacyName);
        if (value != null) return value;
        value = read(modernName);
        if (value != null) return value;
        // If neither name is present, the class fails to initialize, so the first use of these
        // constants surfaces the error instead of holding null.
        throw new IllegalStateException("Unsupported Bukkit attribute: " + legacyName + " / " + modernName);
    }

    private static Attribute read(String fieldName) {
        try {
            Field field = Attribute.class.getField(fieldName);
            // The field is static, so the receiver is null; any lookup, access or linkage failure
            // returns null, and resolve then tries the next name.
            Object value = field.get(null);
            return (Attribute) value;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }
}
