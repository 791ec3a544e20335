/*
 * Reads a number stored under a key in a persistent data container without knowing which numeric
 * type it was written with. getNumber tries the caller's expected type first, then byte, short,
 * integer, long, float and double in turn. getInteger and getDouble convert whatever Number comes
 * back, and getInteger also rejects anything that is not a whole value within int range.
 */
package draratec.theosis.util;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class PersistentDataNumbers {
    private PersistentDataNumbers() {}

    public static Integer getInteger(PersistentDataContainer data, NamespacedKey key) {
        Number value = getNumber(data, key, PersistentDataType.INTEGER);
        if (value == null) {
            return null;
        }
        double number = value.doubleValue();
        // A stored double 3.5 fails the rint test and a stored long 3000000000 exceeds
        // Integer.MAX_VALUE, so both throw instead of being truncated; NaN and infinities fail
        // isFinite.
        if (!Double.isFinite(number)
                || number < Integer.MIN_VALUE
                || number > Integer.MAX_VALUE
                || number != Math.rint(number)) {
            throw new IllegalArgumentException("Stored numeric value for " + key + " is not an integer in range: " + value);
        }
        return value.intValue();
    }

    public static Double getDouble(PersistentDataContainer data, NamespacedKey key) {
        Number value = getNumber(data, key, PersistentDataType.DOUBLE);
        return value == null ? null : value.doubleValue();
    }

    private static <N extends Number> Number getNumber(
            PersistentDataContainer data,
            NamespacedKey key,
            PersistentDataType<N, N> expectedType
    ) {
        if (data.has(key, expectedType)) return data.get(key, expectedType);
        if (data.has(key, PersistentDataType.BYTE)) return data.get(key, PersistentDataType.BYTE);
        if (data.has(key, PersistentDataType.SHORT)) return data.get(key, PersistentDataType.SHORT);
        if (data.has(key, PersistentDataType.INTEGER)) return data.get(key, PersistentDataType.INTEGER);
        if (data.has(key, PersistentDataType.LONG)) return data.get(key, PersistentDataType.LONG);
        if (data.has(key, PersistentDataType.FLOAT)) return data.get(key, PersistentDataType.FLOAT);
        if (data.has(key, PersistentDataType.DOUBLE)) return data.get(key, PersistentDataType.DOUBLE);
        return data.get(key, expectedType);
    }
}
