/*
 * Maps gem ids with tiers 1 to 3 onto default numeric custom model data and namespaced item model
 * ids, using a fixed ordered list of visual ids. Ids are normalised through PassiveGem first, and
 * gems whose visual id is not listed get 0 and null.
 */
package draratec.theosis.modules.gems;

import java.util.List;
import java.util.Locale;

public final class GemModelData {
    private static final int MODEL_DATA_PREFIX = 730000;
    private static final List<String> GEM_ORDER = List.of(
            "theosis:ruby",
            "theosis:onyx",
            "theosis:amber",
            "theosis:garnet",
            "theosis:jade",
            "theosis:sapphire",
            "theosis:hematite",
            "theosis:aquamarine",
            "theosis:peridot",
            "theosis:quartz",
            "theosis:obsidian",
            "theosis:topaz",
            "theosis:emerald",
            "theosis:socket_core",
            "theosis:magnetite",
            "theosis:cryonite",
            "theosis:pyrite",
            "theosis:lapis_core",
            "theosis:amethyst",
            "theosis:citrine",
            "theosis:malachite",
            "theosis:smoky_quartz",
            "theosis:sunstone",
            "theosis:beryl",
            "theosis:fluorite"
    );

    /**
     * Uses PassiveGem's visual id when fromId finds a gem, otherwise the id lower-cased, and null
     * for a null id.
     */
    public static String visualId(String gemId) {
        PassiveGem gem = PassiveGem.fromId(gemId);
        return gem != null ? gem.visualId() : gemId == null ? null : gemId.toLowerCase(java.util.Locale.ROOT);
    }

    private GemModelData() {}

    public static boolean isKnownGemTier(String gemId, int tier) {
        if (gemId == null || tier < 1 || tier > 3) return false;
        return GEM_ORDER.contains(visualId(gemId));
    }

    /**
     * The list position picks a block of ten: theosis:onyx (index 1) at tier 3 gives 730000 + 20 +
     * 3 = 730023. Reordering or inserting entries shifts the number of every later gem.
     */
    public static int defaultId(String gemId, int tier) {
        if (!isKnownGemTier(gemId, tier)) return 0;
        int index = GEM_ORDER.indexOf(visualId(gemId));
        return MODEL_DATA_PREFIX + ((index + 1) * 10) + tier;
    }

    /**
     * Drops any namespace from the visual id, so theosis:ruby at tier 2 gives
     * theosis:gems/ruby/tier_2.
     */
    public static String itemModelId(String gemId, int tier) {
        if (!isKnownGemTier(gemId, tier)) return null;
        String path = visualId(gemId);
        int separator = path.indexOf(':');
        if (separator >= 0) path = path.substring(separator + 1);
        return "theosis:gems/" + path + "/tier_" + tier;
    }
}
