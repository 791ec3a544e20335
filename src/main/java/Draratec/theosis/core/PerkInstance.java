package draratec.theosis.core;

/** A perk on an item: its namespaced id (e.g. theosis:gale_force) and level. Stored as "id@level". */
public record PerkInstance(String perkId, int level) {

    public String encode() {
        return perkId + "@" + level;
    }

    /** The perk stored as "id@level", or null when the text cannot be decoded. */
    public static PerkInstance decode(String raw) {
        if (raw == null) return null;
        int at = raw.lastIndexOf('@');
        if (at <= 0) return null;
        try {
            return new PerkInstance(raw.substring(0, at).trim(), Integer.parseInt(raw.substring(at + 1).trim()));
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
