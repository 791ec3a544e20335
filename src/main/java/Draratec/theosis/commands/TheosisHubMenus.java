/*
 * Builds the chest menus for a hub of custom effects and gem types, each tied to a holder object
 * that records which menu it is and the state a click on it needs. The two list menus split a
 * source list into 45-slot pages and put Previous, Return and Next buttons on the bottom row. The
 * two selector menus use a 27-slot layout with fixed buttons and a Back button, and their holders
 * keep a returnPage. Every icon and button comes from small helpers that set a display name, plus
 * lore for list entries.
 */
package Draratec.theosis.commands;

import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.gems.GemType;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class TheosisHubMenus {

    /* ---------- Holders ---------- */

    public static final class HubMainHolder implements InventoryHolder {
        public HubMainHolder() {}
        @Override public Inventory getInventory() { return null; }
    }

    /** Lista de efectos personalizados */
    public static final class EffectListHolder implements InventoryHolder {
        public final int page;
        /**
         * Keeping both the zero-based page and the full list lets a clicked slot be mapped back to
         * its effect as page * 45 + slot.
         */
        public final List<CustomEffect> effects;
        public EffectListHolder(int page, List<CustomEffect> effects) { this.page = page; this.effects = effects; }
        @Override public Inventory getInventory() { return null; }
    }

    /** Selector de nivel de un efecto dado */
    public static final class EffectLevelHolder implements InventoryHolder {
        public final String effectId;
        /**
         * level is the only non-final holder field, so it can change while the menu stays open;
         * the item in slot 13 still shows the value from build time.
         */
        public int level;
        public final int returnPage;
        public EffectLevelHolder(String effectId, int level, int returnPage) {
            this.effectId = effectId; this.level = level; this.returnPage = returnPage;
        }
        @Override public Inventory getInventory() { return null; }
    }

    /** Lista de tipos de gema */
    public static final class GemTypeHolder implements InventoryHolder {
        public final int page;
        public GemTypeHolder(int page) { this.page = page; }
        @Override public Inventory getInventory() { return null; }
    }

    /** Selector de tier para un GemType */
    public static final class GemTierHolder implements InventoryHolder {
        public final GemType type; public final int returnPage;
        public GemTierHolder(GemType type, int returnPage) { this.type = type; this.returnPage = returnPage; }
        @Override public Inventory getInventory() { return null; }
    }

    /* ---------- Builders públicos ---------- */

    public static Inventory buildEffectList(String title, int page, List<CustomEffect> effects) {
        // 54 slots are six rows: slots 0 to 44 hold entries and the sixth row, 45 to 53, holds
        // navigation.
        Inventory inv = Bukkit.createInventory(new EffectListHolder(page, effects), 54, title);
        int perPage = 45;
        // Example with 100 effects: page 1 gives start 45 and end 90, filling slots 0 to 44; page
        // 2 gives start 90 and end 100, filling slots 0 to 9; a page past the end leaves the entry
        // area empty.
        int start = page * perPage;
        int end = Math.min(start + perPage, effects.size());
        for (int i = start; i < end; i++) {
            CustomEffect ce = effects.get(i);
            inv.setItem(i - start, effectIcon(ce));
        }
        // The three buttons are placed on every page, including the first and last; whether a
        // previous or next page exists is not checked here.
        inv.setItem(45, nav(Material.ARROW, "§7Previous"));
        inv.setItem(49, nav(Material.BARRIER, "§cReturn"));
        inv.setItem(53, nav(Material.ARROW, "§7Next"));
        return inv;
    }

    public static Inventory buildEffectLevel(String effectId, int level, int returnPage) {
        Inventory inv = Bukkit.createInventory(new EffectLevelHolder(effectId, level, returnPage), 27, "§0Effect: §b" + effectId);
        inv.setItem(11, nav(Material.RED_STAINED_GLASS_PANE, "§c-1 Level"));
        inv.setItem(13, nav(Material.NETHER_STAR, "§eCurrent level: §f" + level));
        inv.setItem(15, nav(Material.LIME_STAINED_GLASS_PANE, "§a+1 Level"));
        inv.setItem(22, nav(Material.ANVIL, "§aApply to the item in hand"));
        inv.setItem(26, nav(Material.BARRIER, "§cBack"));
        return inv;
    }

    public static Inventory buildGemTypeList(int page) {
        Inventory inv = Bukkit.createInventory(new GemTypeHolder(page), 54, "§0Teosis: Gems");
        // Entries follow the enum's declaration order, so a slot on a given page always maps to
        // the same GemType.
        GemType[] types = GemType.values();
        int perPage = 45;
        int start = page * perPage;
        int end = Math.min(start + perPage, types.length);
        for (int i = start; i < end; i++) {
            inv.setItem(i - start, gemTypeIcon(types[i]));
        }
        inv.setItem(45, nav(Material.ARROW, "§7Previous"));
        inv.setItem(49, nav(Material.BARRIER, "§cReturn"));
        inv.setItem(53, nav(Material.ARROW, "§7Next"));
        return inv;
    }

    public static Inventory buildGemTierList(GemType type, int returnPage) {
        Inventory inv = Bukkit.createInventory(new GemTierHolder(type, returnPage), 27, "§0Tier: §a" + type);
        // The three tier buttons are identical for every gem type; the type appears only in the
        // title.
        inv.setItem(11, nav(Material.GLASS_PANE, "§7CRACKED"));
        inv.setItem(13, nav(Material.GLASS_PANE, "§fREGULAR"));
        inv.setItem(15, nav(Material.GLASS_PANE, "§bFLAWLESS"));
        inv.setItem(22, nav(Material.BARRIER, "§cBack"));
        return inv;
    }

    /* ---------- Íconos ---------- */

    private static ItemStack effectIcon(CustomEffect ce) {
        // The effect id is shown twice, as the colored display name and as an ID lore line.
        ItemStack it = new ItemStack(Material.PAPER);
        ItemMeta meta = it.getItemMeta();
        meta.setDisplayName("§b" + ce.id());
        meta.setLore(List.of("§7Click to level", "§8ID: " + ce.id()));
        it.setItemMeta(meta);
        return it;
    }

    private static ItemStack gemTypeIcon(GemType t) {
        ItemStack it = new ItemStack(Material.AMETHYST_SHARD);
        ItemMeta meta = it.getItemMeta();
        meta.setDisplayName("§a" + t.name());
        meta.setLore(List.of("§7Click to choose tier"));
        it.setItemMeta(meta);
        return it;
    }

    /**
     * Sets only the display name, so navigation buttons carry no lore.
     */
    private static ItemStack nav(Material mat, String name) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        meta.setDisplayName(name);
        it.setItemMeta(meta);
        return it;
    }
}
