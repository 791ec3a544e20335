/*
 * Three gem grades with persistent ids; next returns null after FLAWLESS, and fromId maps any
 * unknown id, such as 7, to REGULAR.
 */
package Draratec.theosis.gems;

public enum GemTier {
    CRACKED(0, 0.5), REGULAR(1, 1.0), FLAWLESS(2, 1.8);

    private final int id;
    private final double scale;
    GemTier(int id, double scale) { this.id = id; this.scale = scale; }
    public int getId() { return id; }
    public double getScale() { return scale; }
    public GemTier next() {
        return switch (this) {
            case CRACKED -> REGULAR;
            case REGULAR -> FLAWLESS;
            default -> null;
        };
    }
    public static GemTier fromId(int id) {
        for (GemTier t : values()) if (t.id == id) return t;
        return REGULAR;
    }
}
