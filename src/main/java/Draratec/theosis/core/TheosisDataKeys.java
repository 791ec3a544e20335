/*
 * Holds the persistent data key names shared across the plugin; data saved under one of these
 * names is no longer found if its value changes. RARITY has the same text as the key
 * RarityItemNameService builds directly, so the two must stay equal for both to read the same tag.
 */
package draratec.theosis.core;

public final class TheosisDataKeys {
    public static final String RARITY = "theosis_rarity";
    public static final String PERKS = "theosis_perks";
    public static final String SOCKETS = "theosis_sockets";
    public static final String GEMS = "theosis_gems";
    public static final String GEM_ID = "theosis_gem_id";
    public static final String GEM_TIER = "theosis_gem_tier";
    public static final String ARCANE_DUST_TYPE = "theosis_arcane_dust_type";
    public static final String ARCANE_TOME_TYPE = "theosis_arcane_tome_type";
    public static final String ARCANE_EXTRACTED_BOOK = "theosis_arcane_extracted_book";
    public static final String ARCANE_BARREL_STORAGE = "theosis_arcane_barrel_storage";

    private TheosisDataKeys() {
    }
}
