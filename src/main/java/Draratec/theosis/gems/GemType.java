/*
 * Names of supported gems; fromId ignores case and returns null for a null or unknown string
 * instead of throwing.
 */
package Draratec.theosis.gems;

/** Gemas soportadas. */
public enum GemType {
    RUBY, SAPPHIRE, TOPAZ, EMERALD,
    CRIMSON_STEEL, SUNSTONE, BLOODSTONE, MOONSTONE, AEGIS_CRYSTAL, OBSIDIAN_SHARD, CUT_EMERALD, PERIDOT, AQUAMARINE, VOID_CRYSTAL, WITHER_SHARD, CUT_RUBY, CUT_SAPPHIRE;

    public static GemType fromId(String s) {
        try {
            return GemType.valueOf(s.toUpperCase());
        } catch (Exception e) {
            return null;
        }
    }
}
