package draratec.theosis.core;

import java.util.Locale;

/** Item rarities, declared from lowest to highest: ordinal comparisons depend on this order. */
public enum Rarity {
    COMMON, UNCOMMON, RARE, EPIC, MYTHIC;

    /** The rarity named by raw (case and surrounding spaces ignored), or the fallback when raw is null or unknown. */
    public static Rarity fromString(String raw, Rarity fallback) {
        if (raw == null) return fallback;
        try {
            return valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    public boolean isAtLeast(Rarity other) {
        return other == null || ordinal() >= other.ordinal();
    }
}
