package draratec.theosis.util.anvil;

import java.util.Locale;

/** Which anvil handles Theosis operations: the vanilla anvil, or the arcane anvil station. */
public enum AnvilMode {
    VANILLA, ARCANE;

    /** Unknown or missing values fall back to VANILLA. */
    public static AnvilMode fromConfig(String raw) {
        if (raw == null) return VANILLA;
        try {
            return valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return VANILLA;
        }
    }
}
