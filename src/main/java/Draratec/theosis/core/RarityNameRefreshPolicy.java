/*
 * Decides whether item names may be refreshed. It never allows it while an item is carried. For
 * creative players it allows it only when neither the view type nor the top inventory type is
 * null, CREATIVE, CRAFTING or PLAYER.
 */
package draratec.theosis.core;

final class RarityNameRefreshPolicy {
    private RarityNameRefreshPolicy() {}

    static boolean canRefresh(boolean creative, String viewType, String topType, boolean carryingItem) {
        if (carryingItem) {
            return false;
        }
        return !creative || (!personal(viewType) && !personal(topType));
    }

    private static boolean personal(String type) {
        return type == null || "CREATIVE".equals(type) || "CRAFTING".equals(type) || "PLAYER".equals(type);
    }
}
