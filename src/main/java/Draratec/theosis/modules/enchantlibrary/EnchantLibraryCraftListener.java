/*
 * Enforces a custom workbench recipe for the enchant library and gives its result localized text.
 * The grid needs ender eyes across the top row and at both ends of the middle row, a barrel in the
 * centre, a nether star bottom-centre and empty bottom corners. hasLibraryShape accepts the same
 * layout with any item bottom-centre, so a wrong core blanks the result. Each handler repeats the
 * same check-then-fill at a different point of crafting: prepare, clicks, drags and the final
 * craft.
 */
package draratec.theosis.modules.enchantlibrary;

import java.util.ArrayList;
import java.util.List;

import draratec.theosis.config.LangService;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class EnchantLibraryCraftListener implements Listener {
    private final EnchantLibraryService svc;

    public EnchantLibraryCraftListener(EnchantLibraryService svc) {
        this.svc = svc;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepare(PrepareItemCraftEvent e) {
        CraftingInventory inv = e.getInventory();

        // A library shape whose core is not a nether star blanks the output slot and skips any
        // other result.
        if (hasLibraryShape(inv.getMatrix()) && !matchesLibraryMatrix(inv.getMatrix())) {
            inv.setResult(null);
            return;
        }

        if (!matchesLibraryMatrix(inv.getMatrix())) return;

        // The prepare event has no single clicking player, so the locale comes from the first
        // viewer that is a player.
        String locale = localeFromViewers(e.getViewers());
        ItemStack result = createLocalizedLibraryItem(locale);
        inv.setResult(result);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCraft(CraftItemEvent e) {
        if (!(e.getInventory() instanceof CraftingInventory inv)) return;

        if (hasLibraryShape(inv.getMatrix()) && !matchesLibraryMatrix(inv.getMatrix())) {
            e.setCancelled(true);
            inv.setResult(null);
            return;
        }

        if (!matchesLibraryMatrix(inv.getMatrix())) return;

        // The result is rebuilt in the crafter's own locale and set as the current item, so the
        // item the player receives carries their language.
        String locale = (e.getWhoClicked() instanceof Player p) ? LangService.normalize(p.getLocale()) : "en_us";
        ItemStack result = createLocalizedLibraryItem(locale);

        inv.setResult(result);
        e.setCurrentItem(result);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onResultClick(InventoryClickEvent e) {
        if (!(e.getInventory() instanceof CraftingInventory inv)) return;
        if (e.getSlotType() != InventoryType.SlotType.RESULT) return;

        if (hasLibraryShape(inv.getMatrix()) && !matchesLibraryMatrix(inv.getMatrix())) {
            e.setCancelled(true);
            inv.setResult(null);
            e.setCurrentItem(null);
            return;
        }

        if (!matchesLibraryMatrix(inv.getMatrix())) return;

        // This only refills an empty output slot; a result that is already shown is left as it is.
        ItemStack curr = e.getCurrentItem();
        if (curr == null || curr.getType().isAir()) {
            String locale = (e.getWhoClicked() instanceof Player p) ? LangService.normalize(p.getLocale()) : "en_us";
            ItemStack result = createLocalizedLibraryItem(locale);

            inv.setResult(result);
            e.setCurrentItem(result);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAnyCraftClick(InventoryClickEvent e) {
        if (!(e.getInventory() instanceof CraftingInventory inv)) return;
        InventoryView view = e.getView();
        InventoryType top = view.getType();

        // CRAFTING is the player's own 2x2 grid. Its matrix has only four entries, so both
        // matchers fail their length check there and only workbench grids can match.
        if (top != InventoryType.CRAFTING && top != InventoryType.WORKBENCH) return;

        if (hasLibraryShape(inv.getMatrix()) && !matchesLibraryMatrix(inv.getMatrix())) {
            inv.setResult(null);
            return;
        }

        if (!matchesLibraryMatrix(inv.getMatrix())) return;

        String locale = (e.getWhoClicked() instanceof Player p) ? LangService.normalize(p.getLocale()) : "en_us";
        ItemStack result = createLocalizedLibraryItem(locale);
        inv.setResult(result);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCraftDrag(InventoryDragEvent e) {
        if (!(e.getInventory() instanceof CraftingInventory inv)) return;
        InventoryType top = e.getView().getType();
        // A drag can change several grid slots without a click, so the result is refreshed here as
        // well.
        if (top != InventoryType.CRAFTING && top != InventoryType.WORKBENCH) return;

        if (hasLibraryShape(inv.getMatrix()) && !matchesLibraryMatrix(inv.getMatrix())) {
            inv.setResult(null);
            return;
        }

        if (!matchesLibraryMatrix(inv.getMatrix())) return;

        String locale = (e.getWhoClicked() instanceof Player p) ? LangService.normalize(p.getLocale()) : "en_us";
        ItemStack result = createLocalizedLibraryItem(locale);
        inv.setResult(result);
    }

    private ItemStack createLocalizedLibraryItem(String locale) {
        // The item starts as the service's base library item, and only its name and lore are
        // overridden. An air item or one without meta is returned unchanged.
        ItemStack item = svc.createLibraryItem(null);
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return item;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.setDisplayName(langOrFallback(locale, "enchant_library.item.name", "&dBiblioteca Arcana"));
        String loreRaw = langOrFallback(locale, "enchant_library.item.lore", "&7Almacena y administra encantamientos.");
        List<String> lore = new ArrayList<>();
        // Translations may split lines with a literal backslash-n or a real line break. Blank
        // lines are dropped, and if no line remains the base item's lore is kept.
        for (String line : loreRaw.replace("\\n", "\n").split("\n")) {
            if (!line.isBlank()) lore.add(LangService.color(line));
        }
        if (!lore.isEmpty()) {
            meta.setLore(lore);
        }

        item.setItemMeta(meta);
        return item;
    }

    private String langOrFallback(String locale, String key, String fallbackColored) {
        String tr = svc.plugin().langService().tr(locale, key);
        // A null translation, or one that contains the <missing: marker, falls back to the
        // colour-coded default. Otherwise the translated text is used as returned.
        if (tr == null || tr.contains("<missing:")) return LangService.color(fallbackColored);
        return tr;
    }

    private String localeFromViewers(List<HumanEntity> viewers) {
        for (HumanEntity he : viewers) {
            if (he instanceof Player p) return LangService.normalize(p.getLocale());
        }
        // When no viewer is a player, for example with an empty viewer list, the locale is en_us.
        return "en_us";
    }

    /**
     * Matrix slots are read row by row: 0–2 top, 3–5 middle, 6–8 bottom.
     */
    private boolean matchesLibraryMatrix(ItemStack[] m) {
        if (m == null || m.length < 9) return false;
        return is(m[0], Material.ENDER_EYE)
                && is(m[1], Material.ENDER_EYE)
                && is(m[2], Material.ENDER_EYE)
                && is(m[3], Material.ENDER_EYE)
                && is(m[4], Material.BARREL)
                && is(m[5], Material.ENDER_EYE)
                && isAir(m[6])
                && isLibraryCore(m[7])
                && isAir(m[8]);
    }

    private boolean hasLibraryShape(ItemStack[] m) {
        if (m == null || m.length < 9) return false;
        return is(m[0], Material.ENDER_EYE)
                && is(m[1], Material.ENDER_EYE)
                && is(m[2], Material.ENDER_EYE)
                && is(m[3], Material.ENDER_EYE)
                && is(m[4], Material.BARREL)
                && is(m[5], Material.ENDER_EYE)
                && isAir(m[6])
                && !isAir(m[7])
                && isAir(m[8]);
    }

    private static boolean isLibraryCore(ItemStack it) {
        if (it == null) return false;
        if (it.getType().isAir()) return false;
        // Any nether star counts as the core; its meta is not inspected.
        return it.getType() == Material.NETHER_STAR;
    }

    private static boolean is(ItemStack it, Material mat) {
        return it != null && it.getType() == mat;
    }

    private static boolean isAir(ItemStack it) {
        return it == null || it.getType().isAir();
    }
}
