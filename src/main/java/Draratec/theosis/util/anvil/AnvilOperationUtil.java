/*
 * Decides whether an anvil input belongs to this plugin's item systems, so callers can tell such
 * operations apart from plain anvil use. isTheosisOperation checks the input slots and defers to
 * containsTheosisItem, which asks the item, decomposition and library services in turn and returns
 * at the first match. Any service may be null and is then skipped. When none match, the item's
 * persistent data keys are scanned as a last resort.
 */
package draratec.theosis.util.anvil;

import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.arcanedecomposition.ArcaneDecompositionService;
import draratec.theosis.modules.enchantlibrary.EnchantLibraryService;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public final class AnvilOperationUtil {

    private final TheosisItemService itemService;
    private final ArcaneDecompositionService arcaneService;
    private final EnchantLibraryService libraryService;

    public AnvilOperationUtil(TheosisItemService itemService,
                              ArcaneDecompositionService arcaneService,
                              EnchantLibraryService libraryService) {
        this.itemService = itemService;
        this.arcaneService = arcaneService;
        this.libraryService = libraryService;
    }

    /**
     * Slots 0 and 1 are the two anvil inputs; the result slot is never inspected.
     */
    public boolean isTheosisOperation(AnvilInventory inventory) {
        if (inventory == null) {
            return false;
        }
        return containsTheosisItem(inventory.getItem(0)) || containsTheosisItem(inventory.getItem(1));
    }

    /**
     * Null and air never count. A gem needs both an id and a tier above zero, so a gem id with
     * tier 0 does not match by that test alone.
     */
    public boolean containsTheosisItem(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return false;
        }

        if (itemService != null) {
            if (itemService.getGemId(item) != null && itemService.getGemTier(item) > 0) {
                return true;
            }
            if (itemService.getRarity(item) != null) {
                return true;
            }
            if (!itemService.getPerks(item).isEmpty()) {
                return true;
            }
            if (itemService.getSockets(item) > 0) {
                return true;
            }
        }

        if (arcaneService != null) {
            if (arcaneService.isArcaneTome(item)) {
                return true;
            }
            if (arcaneService.isArcaneExtractedBook(item)) {
                return true;
            }
            if (arcaneService.arcaneDustType(item) != null) {
                return true;
            }
        }

        if (libraryService != null) {
            if (libraryService.isLibraryEnchantBook(item)) {
                return true;
            }
            if (libraryService.isLibraryItem(item)) {
                return true;
            }
        }

        // Without meta there is no persistent data container, so the fallback cannot run.
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }

        // Fallback: any persistent data key from this plugin marks the item
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        for (NamespacedKey key : pdc.getKeys()) {
            String namespace = key.getNamespace();
            String path = key.getKey();

            if ("theosis".equalsIgnoreCase(namespace)) {
                return true;
            }

            // Keys in other namespaces can still match by key text, for example a key named
            // arcane_x or one containing chisel_arcane anywhere.
            if (path.startsWith("theosis_")
                    || path.startsWith("arcane_")
                    || path.contains("chisel_arcane")) {
                return true;
            }
        }

        return false;
    }
}
