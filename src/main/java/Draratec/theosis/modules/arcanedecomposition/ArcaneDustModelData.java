/*
 * Maps arcane dust tiers 1 to 3 to a default model data number and an item model id, giving 0 and
 * null for any other tier. For example, tier 2 gives 731002 and "theosis:arcane_dust/refined".
 */
package draratec.theosis.modules.arcanedecomposition;

public final class ArcaneDustModelData {

    private static final int MODEL_DATA_PREFIX = 731000;
    private static final String[] ITEM_MODEL_PATHS = {
            "crude",
            "refined",
            "pure"
    };

    private ArcaneDustModelData() {
    }

    public static int defaultId(int tier) {
        return tier < 1 || tier > ITEM_MODEL_PATHS.length ? 0 : MODEL_DATA_PREFIX + tier;
    }

    public static String itemModelId(int tier) {
        return tier < 1 || tier > ITEM_MODEL_PATHS.length
                ? null
                : "theosis:arcane_dust/" + ITEM_MODEL_PATHS[tier - 1];
    }
}
