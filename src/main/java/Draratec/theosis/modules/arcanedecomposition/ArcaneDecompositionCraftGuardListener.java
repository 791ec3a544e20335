/*
 * Guards the crafting grid around arcane dust and arcane tomes at HIGHEST priority. The prepare
 * handler clears the shown result and the craft handler cancels the click, both under the same
 * rules. Any non-tome result crafted with arcane dust in the grid is blocked. A tome result is
 * allowed only for the exact tome pattern: a book in the centre and eight dusts of that tome's
 * dust type. An allowed tome is swapped for a copy localized to a player's locale, and a grid
 * matching the enchant library pattern skips every check.
 */
package draratec.theosis.modules.arcanedecomposition;

import java.util.List;

import draratec.theosis.config.LangService;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;

public final class ArcaneDecompositionCraftGuardListener implements Listener {
    private final ArcaneDecompositionService service;

    public ArcaneDecompositionCraftGuardListener(ArcaneDecompositionService service) {
        this.service = service;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepare(PrepareItemCraftEvent e) {
        CraftingInventory inv = e.getInventory();
        // The library pattern is exempt before any dust or tome rule is applied.
        if (matchesEnchantLibraryMatrix(inv.getMatrix())) {
            return;
        }
        ItemStack result = inv.getResult();
        boolean hasArcaneDust = containsArcaneDust(inv);
        if (result == null || result.getType().isAir()) {
            return;
        }

        boolean isArcaneTome = service.isArcaneTome(result);
        if (!isArcaneTome) {
            // Dust anywhere in the grid blocks every result that is not an arcane tome.
            if (hasArcaneDust) {
                inv.setResult(null);
            }
            return;
        }

        // A tome result from any other arrangement is cleared, even when the recipe matched.
        if (!matchesArcaneTomeMatrix(inv, result)) {
            inv.setResult(null);
            return;
        }

        if (!hasArcaneDust) {
            inv.setResult(null);
            return;
        }

        // Uses the first viewer that is a player, falling back to en_us.
        String locale = localeFromViewers(e.getViewers());
        inv.setResult(service.localizeArcaneItem(result, locale));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCraft(CraftItemEvent e) {
        if (!(e.getInventory() instanceof CraftingInventory inv)) {
            return;
        }

        if (matchesEnchantLibraryMatrix(inv.getMatrix())) {
            return;
        }

        boolean hasArcaneDust = containsArcaneDust(inv);
        ItemStack current = e.getCurrentItem();
        // An empty output slot while dust is in the grid also cancels the click.
        if (current == null || current.getType().isAir()) {
            if (hasArcaneDust) {
                e.setCancelled(true);
            }
            return;
        }

        boolean isArcaneTome = service.isArcaneTome(current);
        if (!isArcaneTome) {
            if (hasArcaneDust) {
                e.setCancelled(true);
            }
            return;
        }

        if (!matchesArcaneTomeMatrix(inv, current)) {
            e.setCancelled(true);
            return;
        }

        if (!hasArcaneDust) {
            e.setCancelled(true);
            return;
        }

        // Here the locale comes from the clicking player rather than from the viewers.
        String locale = e.getWhoClicked() instanceof Player p ? LangService.normalize(p.getLocale()) : "en_us";
        e.setCurrentItem(service.localizeArcaneItem(current, locale));
    }

    private boolean containsArcaneDust(CraftingInventory inv) {
        for (ItemStack it : inv.getMatrix()) {
            if (it == null || it.getType().isAir()) {
                continue;
            }
            if (service.arcaneDustType(it) != null) {
                return true;
            }
        }
        return false;
    }

    private String localeFromViewers(List<org.bukkit.entity.HumanEntity> viewers) {
        for (org.bukkit.entity.HumanEntity viewer : viewers) {
            if (viewer instanceof Player p) {
                return LangService.normalize(p.getLocale());
            }
        }
        return "en_us";
    }

    /**
     * The matrix is read row-major, so index 4 is the centre, and the check needs at least nine
     * slots. Every other slot must hold dust whose type is the tome type's dust, and an empty or
     * non-dust slot fails.
     */
    private boolean matchesArcaneTomeMatrix(CraftingInventory inv, ItemStack result) {
        var tomeType = service.arcaneTomeType(result);
        if (tomeType == null) {
            return false;
        }
        ItemStack[] matrix = inv.getMatrix();
        if (matrix == null || matrix.length < 9) {
            return false;
        }

        for (int i = 0; i < 9; i++) {
            ItemStack it = matrix[i];
            if (i == 4) {
                if (it == null || it.getType() != Material.BOOK) {
                    return false;
                }
                continue;
            }
            var dustType = service.arcaneDustType(it);
            if (dustType == null || dustType != tomeType.dust) {
                return false;
            }
        }
        return true;
    }

    /**
     * The top row is three ender eyes, the middle row is an eye, a barrel and an eye, and the
     * bottom row is empty, a library core, then empty.
     */
    private boolean matchesEnchantLibraryMatrix(ItemStack[] matrix) {
        if (matrix == null || matrix.length < 9) {
            return false;
        }
        return is(matrix[0], Material.ENDER_EYE)
                && is(matrix[1], Material.ENDER_EYE)
                && is(matrix[2], Material.ENDER_EYE)
                && is(matrix[3], Material.ENDER_EYE)
                && is(matrix[4], Material.BARREL)
                && is(matrix[5], Material.ENDER_EYE)
                && isAir(matrix[6])
                && isLibraryCore(matrix[7])
                && isAir(matrix[8]);
    }

    /**
     * Only these four materials count as a core, and empty slots never do.
     */
    private static boolean isLibraryCore(ItemStack it) {
        if (it == null || it.getType().isAir()) {
            return false;
        }
        Material t = it.getType();
        return t == Material.NETHER_STAR
                || t == Material.GUNPOWDER
                || t == Material.SUGAR
                || t == Material.GLOWSTONE_DUST;
    }

    private static boolean is(ItemStack it, Material type) {
        return it != null && it.getType() == type;
    }

    private static boolean isAir(ItemStack it) {
        return it == null || it.getType().isAir();
    }
}
