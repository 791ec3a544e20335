package draratec.theosis.util;

/**
 * Detects whether the running server ships Adventure.
 *
 * Use it as:
 *
 *   if (AdventureSupport.available()) { ...net.kyori.adventure.* code... }
 */
public final class AdventureSupport {
    private static final boolean AVAILABLE;

    static {
        boolean ok;
        try {
            // initialize=false checks presence only, without running Adventure's static
            // initialisers.
            Class.forName("net.kyori.adventure.text.format.TextColor", false, AdventureSupport.class.getClassLoader());
            ok = true;
        } catch (ClassNotFoundException ignored) {
            ok = false;
        } catch (LinkageError ignored) {
            ok = false;
        }
        AVAILABLE = ok;
    }

    private AdventureSupport() {}

    public static boolean available() { return AVAILABLE; }
}
