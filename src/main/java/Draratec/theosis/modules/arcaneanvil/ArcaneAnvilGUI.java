/*
 * Builds the three-row arcane anvil menu and updates its preview slot. create fills every slot
 * with filler panes, leaves the two input slots empty, and places the info, preview and confirm
 * items with translated text. setPreview later swaps the preview for a copy of the candidate
 * output with an XP cost line. MainHolder ties each menu to a player id and block location and
 * returns the created inventory.
 */
package draratec.theosis.modules.arcaneanvil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import draratec.theosis.config.LangService;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ArcaneAnvilGUI {

    /**
     * 27 slots make three rows of nine. Slot 4 is top centre, slots 11, 13 and 15 are the middle
     * row, and slot 22 is bottom centre.
     */
    public static final int SIZE = 27;

    public static final int SLOT_LEFT = 11;
    public static final int SLOT_RIGHT = 15;
    public static final int SLOT_PREVIEW = 13;
    public static final int SLOT_CONFIRM = 22;
    public static final int SLOT_INFO = 4;

    private ArcaneAnvilGUI() {
    }

    public static Inventory create(MainHolder holder, String locale, LangService lang) {
        String title = lang.tr(locale, "chisel_arcane.arcane_anvil.gui.title");
        // A null title, or one containing the "<missing:" marker, is replaced by a fixed default.
        if (title == null || title.contains("<missing:")) {
            title = "&5Arcane Anvil";
        }
        Inventory inv = Bukkit.createInventory(holder, SIZE, truncate(LangService.color(title)));
        // The holder is needed to create the inventory, so its inventory field can only be set
        // afterwards. getInventory returns null until this line runs.
        holder.inventory = inv;

        ItemStack pane = named(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        for (int i = 0; i < SIZE; i++) {
            inv.setItem(i, pane);
        }

        // The filler loop covered every slot, so the two input slots are emptied again for the
        // player's items.
        inv.setItem(SLOT_LEFT, null);
        inv.setItem(SLOT_RIGHT, null);

        inv.setItem(SLOT_PREVIEW, named(Material.BARRIER,
                LangService.color(lang.tr(locale, "chisel_arcane.arcane_anvil.gui.preview_empty")), null));

        inv.setItem(SLOT_INFO, named(Material.ENCHANTING_TABLE,
                LangService.color(lang.tr(locale, "chisel_arcane.arcane_anvil.gui.info_name")),
                lines(lang.tr(locale, "chisel_arcane.arcane_anvil.gui.info_lore"))));

        inv.setItem(SLOT_CONFIRM, named(Material.LIME_DYE,
                LangService.color(lang.tr(locale, "chisel_arcane.arcane_anvil.gui.confirm_name")),
                lines(lang.tr(locale, "chisel_arcane.arcane_anvil.gui.confirm_lore"))));

        return inv;
    }

    public static void setPreview(Inventory inv, ItemStack preview, int xpCost, String locale, LangService lang) {
        // A null or air preview shows the empty-preview barrier instead.
        if (preview == null || preview.getType().isAir()) {
            inv.setItem(SLOT_PREVIEW, named(Material.BARRIER,
                    LangService.color(lang.tr(locale, "chisel_arcane.arcane_anvil.gui.preview_empty")), null));
            return;
        }
        // The cost line is added to a clone, so the stack the caller passed in keeps its lore.
        ItemStack out = preview.clone();
        ItemMeta meta = out.getItemMeta();
        // Without item meta the copy is shown with no cost line.
        if (meta == null) {
            inv.setItem(SLOT_PREVIEW, out);
            return;
        }
        List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        lore.add(" ");
        // Negative costs are shown as 0.
        lore.add(LangService.color(lang.tr(locale, "chisel_arcane.arcane_anvil.gui.preview_cost")
                .replace("{cost}", String.valueOf(Math.max(0, xpCost)))));
        meta.setLore(lore);
        out.setItemMeta(meta);
        inv.setItem(SLOT_PREVIEW, out);
    }

    private static ItemStack named(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta == null) {
            return it;
        }
        if (name != null) {
            meta.setDisplayName(name);
        }
        if (lore != null && !lore.isEmpty()) {
            meta.setLore(lore);
        }
        it.setItemMeta(meta);
        return it;
    }

    // Splits on real and escaped line breaks, dropping blank lines.
    private static List<String> lines(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null || raw.isBlank()) {
            return out;
        }
        // Literal backslash-n sequences become real breaks first, so "a\\nb" and "a\nb" both yield
        // two lines.
        for (String line : raw.replace("\\n", "\n").split("\n")) {
            if (!line.isBlank()) {
                out.add(LangService.color(line));
            }
        }
        return out;
    }

    /**
     * Titles longer than 32 characters are cut to 32. A null title becomes "Arcane".
     */
    private static String truncate(String s) {
        if (s == null) {
            return "Arcane";
        }
        return s.length() > 32 ? s.substring(0, 32) : s;
    }

    /**
     * Identifies the menu's inventory through its holder and carries the player id and block
     * location with it.
     */
    public static final class MainHolder implements InventoryHolder {
        public final UUID playerId;
        public final Location blockLoc;
        public Inventory inventory;

        public MainHolder(UUID playerId, Location blockLoc) {
            this.playerId = playerId;
            this.blockLoc = blockLoc;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
