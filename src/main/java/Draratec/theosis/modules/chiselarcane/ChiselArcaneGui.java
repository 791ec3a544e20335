/*
 * Builds and repaints the Bukkit inventories for the Chisel Arcane screens: a main menu, a deposit
 * screen, a perk-operations list, an inscribe list and an awakening screen. Each build method
 * creates the inventory around a holder object and stores the inventory back on that holder. Most
 * of them then call the matching refresh method, so later refreshes can repaint the same inventory
 * in place. Holders carry the player id and the item being worked on, and the holder type
 * identifies which screen an inventory is, as refreshDeposit does with its instanceof check. Text
 * comes from LangService keys in ChiselArcaneLang and is colored through LangService.color, and
 * any translation containing "<missing:" is replaced by a fallback.
 */
package draratec.theosis.modules.chiselarcane;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import draratec.theosis.config.LangService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.modules.perks.api.PerkType;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

// GUI factory for the Chisel Arcane interface.
// Constructs and refreshes all Bukkit inventories for the module.
public final class ChiselArcaneGui {
    /**
     * Logical main-menu slots: these are the real indexes in the five-slot hopper layout, and
     * mainSlot translates them to 11-15 in the 27-slot chest layout.
     */
    public static final int SLOT_RESONANCE = 0;
    public static final int SLOT_DEPOSIT = 1;
    public static final int SLOT_ITEM = 2;
    public static final int SLOT_PERKS = 3;
    public static final int SLOT_INSCRIBE = 4;
    /**
     * Deposit layout: slots 0-23 stay empty for the player's items, 24 is cancel, 25 a filler and
     * 26 confirm, so refreshDeposit scans only indexes below DEPOSIT_BACK.
     */
    public static final int DEPOSIT_SIZE = 27;
    public static final int DEPOSIT_BACK = 24;
    public static final int DEPOSIT_CONFIRM = 26;
    /**
     * Perk-operations layout: perks fill 0-23, 25 is the inscribe button, 26 (PERKOPS_SIZE - 1) is
     * cancel, and 24 stays filler.
     */
    public static final int PERKOPS_SIZE = 27;
    /**
     * Inscribe layout: perks fill 0-51, 52 returns to perk operations and 53 cancels.
     */
    public static final int INSCRIBE_SIZE = 54;
    public static final int AWAKENING_SIZE = 27;
    /**
     * Awakening slots are placed after the whole 27-slot grid has been painted with purple panes.
     */
    public static final int AWAKENING_ITEM = 11;
    public static final int AWAKENING_CATALYST = 13;
    public static final int AWAKENING_CONFIRM = 15;
    public static final int AWAKENING_BACK = 26;
    private ChiselArcaneGui() {}
    /**
     * The inventory field stays null until a build method assigns it, and getInventory returns
     * that field. The selectedItem and navigating fields are plain mutable fields that callers
     * set.
     */
    public static final class ChiselArcaneMainHolder implements InventoryHolder { public final UUID playerId; public ItemStack selectedItem; public boolean navigating; public Inventory inventory; public ChiselArcaneMainHolder(UUID p) { playerId = p; } public Inventory getInventory() { return inventory; } }
    public static final class ChiselArcaneDepositHolder implements InventoryHolder { public final UUID playerId; public ItemStack selectedItem; public boolean navigating; public Inventory inventory; public ChiselArcaneDepositHolder(UUID p, ItemStack i) { playerId = p; selectedItem = i; } public Inventory getInventory() { return inventory; } }
    public static final class ChiselArcanePerkOpsHolder implements InventoryHolder { public final UUID playerId; public ItemStack item; public boolean navigating; public Inventory inventory; public ChiselArcanePerkOpsHolder(UUID p, ItemStack i) { playerId = p; item = i; } public Inventory getInventory() { return inventory; } }
    public static final class ChiselArcaneInscribeHolder implements InventoryHolder { public final UUID playerId; public ItemStack item; public boolean returnToPerkOps, navigating; public Inventory inventory; public ChiselArcaneInscribeHolder(UUID p, ItemStack i, boolean r) { playerId = p; item = i; returnToPerkOps = r; } public Inventory getInventory() { return inventory; } }
    /**
     * Layout depends on the runtime. On Paper it is a five-slot hopper with buttons at 0-4 and no
     * filler. Elsewhere it is a 27-slot chest filled with gray panes, with buttons at 11-15. In
     * both cases the title passes through t, so it is cut to 32 characters.
     */
    @SuppressWarnings("deprecation")
    public static Inventory buildMain(ChiselArcaneMainHolder holder, long resonance, LangService lang, String locale) {
        boolean hopper = isPaperRuntime();
        Inventory inv = hopper ? Bukkit.createInventory(holder, InventoryType.HOPPER, t(lang.tr(locale, ChiselArcaneLang.GUI_TITLE))) : Bukkit.createInventory(holder, 27, t(lang.tr(locale, ChiselArcaneLang.GUI_TITLE)));
        if (!hopper) for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, filler());
        // The holder is linked before the inventory is returned, and r, d, s, p and g are the same
        // indexes mainSlot would compute for SLOT_RESONANCE through SLOT_INSCRIBE.
        holder.inventory = inv; int r = hopper ? 0 : 11, d = hopper ? 1 : 12, s = hopper ? 2 : 13, p = hopper ? 3 : 14, g = hopper ? 4 : 15;
        // The {amount} placeholder receives the raw number, so a resonance of 1500 shows as
        // "1500".
        inv.setItem(r, named(Material.AMETHYST_SHARD, c(lang.tr(locale, ChiselArcaneLang.RESONANCE_DISPLAY).replace("{amount}", String.valueOf(resonance))), null));
        // The deposit button's lore is ITEM_SLOT_LORE split by lines; a missing translation leaves
        // the button without lore.
        inv.setItem(d, named(Material.CHEST, c(lang.tr(locale, ChiselArcaneLang.DEPOSIT_BTN)), lines(lang.tr(locale, ChiselArcaneLang.ITEM_SLOT_LORE))));
        inv.setItem(s, named(Material.GRAY_STAINED_GLASS_PANE, c(lang.tr(locale, ChiselArcaneLang.ITEM_SLOT_NAME)), null));
        inv.setItem(p, named(Material.BOOK, c(lang.tr(locale, ChiselArcaneLang.PERK_OPS_TITLE)), null));
        inv.setItem(g, named(Material.ENCHANTED_BOOK, c(lang.tr(locale, ChiselArcaneLang.INSCRIBE_BTN)), null));
        return inv;
    }
    /**
     * Goes through mainSlot, so one call updates the correct slot in either the hopper or the
     * chest layout.
     */
    public static void refreshResonance(Inventory inv, long resonance, LangService lang, String locale) {
        inv.setItem(mainSlot(inv, SLOT_RESONANCE), named(Material.AMETHYST_SHARD, c(lang.tr(locale, ChiselArcaneLang.RESONANCE_DISPLAY).replace("{amount}", String.valueOf(resonance))), null));
    }
    /**
     * Inscribe is the default action; awakening replaces it only for
     * eligible items.
     */
    public static void refreshMainAction(Inventory inv, ItemStack item, ChiselArcaneService s, LangService lang, String locale) {
        int slot = mainSlot(inv, SLOT_INSCRIBE);
        // Whatever button currently sits in the inscribe slot is overwritten by either the
        // awakening or the inscribe button.
        if (s.awakening().isEligible(item)) {
            inv.setItem(slot, named(Material.AMETHYST_CLUSTER, c(lang.tr(locale, ChiselArcaneLang.AWAKENING_BUTTON)), null));
        } else {
            inv.setItem(slot, named(Material.ENCHANTED_BOOK, c(lang.tr(locale, ChiselArcaneLang.INSCRIBE_BTN)), null));
        }
    }
    /**
     * A null inventory or one under 27 slots (the hopper) keeps the logical index. Otherwise 0-4
     * map to 11-15; for example, SLOT_PERKS 3 becomes 14. Any other value is returned unchanged.
     */
    public static int mainSlot(Inventory inv, int s) {
        if (inv == null || inv.getSize() < 27) {
            return s;
        }
        return switch (s) {
            case SLOT_RESONANCE -> 11;
            case SLOT_DEPOSIT -> 12;
            case SLOT_ITEM -> 13;
            case SLOT_PERKS -> 14;
            case SLOT_INSCRIBE -> 15;
            default -> s;
        };
    }
    public static Inventory buildDeposit(ChiselArcaneDepositHolder holder, LangService lang, String locale) {
        // Slots 0-23 are left empty so the player can place items there.
        Inventory inv = Bukkit.createInventory(holder, DEPOSIT_SIZE, t(lang.tr(locale, ChiselArcaneLang.DEPOSIT_TITLE)));
        holder.inventory = inv; inv.setItem(DEPOSIT_BACK, named(Material.ARROW, c(lang.tr(locale, ChiselArcaneLang.CANCEL_BTN)), null));
        // The confirm button starts with a preview of 0 until refreshDeposit recomputes it.
        inv.setItem(25, filler()); refreshDepositConfirm(inv, 0L, lang, locale); return inv;
    }
    public static void refreshDeposit(Inventory inv, ChiselArcaneService s, LangService lang, String locale) {
        // Does nothing unless the holder is a deposit holder, because the player id is needed to
        // read the current resonance.
        if (!(inv.getHolder() instanceof ChiselArcaneDepositHolder h)) return;
        // Room left in storage, clamped at zero so a balance above the maximum cannot produce a
        // negative cap.
        long remaining = Math.max(0L, s.storage().maxStorage() - s.getResonance(h.playerId));
        long total = 0;
        for (int i = 0; i < DEPOSIT_BACK; i++) {
            long value = s.depositValue(inv.getItem(i));
            // Negative values are skipped, and each item is capped to the room still left, so the
            // total never exceeds remaining. For example, a maximum of 1000 and a resonance of 900
            // leave 100 of room; items worth 60 and 70 then preview 60 + min(70, 40) = 100.
            if (value >= 0) total += Math.min(value, remaining - total);
        }
        refreshDepositConfirm(inv, total, lang, locale);
    }
    /** Sets the confirm button with the previewed resonance gain. */
    private static void refreshDepositConfirm(Inventory inv, long amount, LangService lang, String locale) {
        inv.setItem(DEPOSIT_CONFIRM, named(Material.LIME_DYE, c(lang.tr(locale, ChiselArcaneLang.CONFIRM_BTN)), lines(lang.tr(locale, ChiselArcaneLang.RESONANCE_GAINED).replace("{amount}", String.valueOf(amount)))));
    }
    @SuppressWarnings("deprecation")
    public static Inventory buildPerkOps(ChiselArcanePerkOpsHolder holder, List<PerkInstance> perks, ChiselArcaneService s, LangService lang, String locale) {
        Inventory inv = Bukkit.createInventory(holder, PERKOPS_SIZE, t(lang.tr(locale, ChiselArcaneLang.PERK_SELECT_TITLE)));
        holder.inventory = inv; refreshPerkOpsView(inv, perks, s, lang, locale); return inv;
    }
    /** Repaints perk entries plus the inscribe and cancel controls. */
    public static void refreshPerkOpsView(Inventory inv, List<PerkInstance> perks, ChiselArcaneService s, LangService lang, String locale) {
        if (inv == null) return;
        // Every slot is cleared first, so entries from a longer earlier list do not linger.
        ItemStack f = filler(); for (int i = 0; i < PERKOPS_SIZE; i++) inv.setItem(i, f);
        // Both costs are read once per repaint, and the same numbers appear on every perk entry.
        long rc = s.cost("remove_perk"), uc = s.cost("upgrade_perk");
        String removeBtn = lang.tr(locale, ChiselArcaneLang.REMOVE_BTN), upgradeBtn = lang.tr(locale, ChiselArcaneLang.UPGRADE_BTN);
        String costLore = lang.tr(locale, ChiselArcaneLang.COST_LORE);
        String idLevel = lang.tr(locale, ChiselArcaneLang.PERK_ID_LEVEL_LORE);
        String clickHint = lang.tr(locale, ChiselArcaneLang.PERK_CLICK_HINT_LORE);
        // At most 24 perks are shown, and slot i holds perks.get(i), so a clicked slot index maps
        // directly to a list index. Further perks get no slot.
        for (int i = 0; i < Math.min(perks.size(), 24); i++) {
            PerkInstance pi = perks.get(i);
            String id = pi.perkId(); int lv = pi.level();
            // The description falls back from the current level's key to the level-1 key and
            // finally to the bare perk id.
            String desc = lang.tr(locale, "perks." + id + ".desc_level_" + lv);
            if (desc.contains("<missing:")) desc = lang.tr(locale, "perks." + id + ".desc_level_1");
            if (desc.contains("<missing:")) desc = id;
            List<String> lore = new ArrayList<>();
            lore.add(c(idLevel.replace("{id}", id).replace("{level}", String.valueOf(lv)))); lore.add(" ");
            lore.add(c("&6" + upgradeBtn + " &7(" + costLore.replace("{cost}", String.valueOf(uc)) + ")"));
            lore.add(c("&c" + removeBtn + " &7(" + costLore.replace("{cost}", String.valueOf(rc)) + ")")); lore.add(" ");
            lore.add(c(clickHint));
            inv.setItem(i, named(Material.BOOK, c("&b" + desc), lore));
        }
        inv.setItem(25, named(Material.ENCHANTED_BOOK, c(lang.tr(locale, ChiselArcaneLang.INSCRIBE_BTN)), null));
        inv.setItem(PERKOPS_SIZE - 1, named(Material.ARROW, c(lang.tr(locale, ChiselArcaneLang.CANCEL_BTN)), null));
    }
    @SuppressWarnings("deprecation")
    public static Inventory buildInscribe(ChiselArcaneInscribeHolder holder, List<PerkType> avail, long cost, LangService lang, String locale) {
        Inventory inv = Bukkit.createInventory(holder, INSCRIBE_SIZE, t(lang.tr(locale, ChiselArcaneLang.INSCRIBE_TITLE)));
        holder.inventory = inv; refreshInscribeView(inv, avail, cost, lang, locale); return inv;
    }
    /** Writes compatible perks with cost and max-level data. */
    public static void refreshInscribeView(Inventory inv, List<PerkType> avail, long cost, LangService lang, String locale) {
        if (inv == null) return;
        // The whole 54-slot grid is cleared first, so a shorter list leaves filler rather than
        // stale books.
        ItemStack f = filler(); for (int i = 0; i < INSCRIBE_SIZE; i++) inv.setItem(i, f);
        // A single cost string is built once and shared by every entry.
        String cs = lang.tr(locale, ChiselArcaneLang.COST_LORE).replace("{cost}", String.valueOf(cost));
        String idLore = lang.tr(locale, ChiselArcaneLang.INSCRIBE_ID_LORE);
        String maxLore = lang.tr(locale, ChiselArcaneLang.INSCRIBE_MAX_LEVEL_LORE);
        String clickLore = lang.tr(locale, ChiselArcaneLang.INSCRIBE_CLICK_LORE);
        // Up to 52 perks fit in slots 0-51; any beyond that are not shown.
        for (int i = 0; i < Math.min(avail.size(), 52); i++) {
            PerkType pt = avail.get(i);
            // Only the level-1 description is used here, with the perk id as the fallback.
            String desc = lang.tr(locale, "perks." + pt.id() + ".desc_level_1");
            if (desc.contains("<missing:")) desc = pt.id();
            List<String> lore = new ArrayList<>();
            lore.add(c(idLore.replace("{id}", pt.id())));
            lore.add(c(maxLore.replace("{level}", String.valueOf(pt.defaultMaxLevel()))));
            lore.add(" "); lore.add(c(cs)); lore.add(c(clickLore));
            inv.setItem(i, named(Material.ENCHANTED_BOOK, c("&b" + desc), lore));
        }
        inv.setItem(52, named(Material.BOOK, c(lang.tr(locale, ChiselArcaneLang.PERK_OPS_TITLE)), null));
        inv.setItem(53, named(Material.ARROW, c(lang.tr(locale, ChiselArcaneLang.CANCEL_BTN)), null));
    }
    /** Awakening holder keeps the player and the item being awakened. */
    public static final class ChiselArcaneAwakeningHolder implements InventoryHolder { public final UUID playerId; public ItemStack item; public boolean navigating; public Inventory inventory; public ChiselArcaneAwakeningHolder(UUID p, ItemStack i) { playerId = p; item = i; } public Inventory getInventory() { return inventory; } }
    /** Builds the specialized purple awakening GUI. */
    public static Inventory buildAwakening(ChiselArcaneAwakeningHolder holder, ChiselArcaneService service, LangService lang, String locale) {
        Inventory inv = Bukkit.createInventory(holder, AWAKENING_SIZE, t(lang.tr(locale, ChiselArcaneLang.AWAKENING_TITLE)));
        holder.inventory = inv;
        ItemStack filler = named(Material.PURPLE_STAINED_GLASS_PANE, " ", null);
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, filler);
        // A clone is placed so the displayed stack is a separate object from holder.item. A null
        // item clears the slot, replacing the filler with nothing.
        inv.setItem(AWAKENING_ITEM, holder.item == null ? null : holder.item.clone());
        // The placeholder must be in slot 13 before refreshAwakening reads that slot.
        resetAwakeningCatalyst(inv, lang, locale);
        inv.setItem(AWAKENING_BACK, named(Material.ARROW, c(lang.tr(locale, ChiselArcaneLang.CANCEL_BTN)), null));
        refreshAwakening(inv, service, lang, locale);
        return inv;
    }
    /** Puts the empty-catalyst placeholder into the catalyst slot. */
    @SuppressWarnings("deprecation")
    public static void resetAwakeningCatalyst(Inventory inv, LangService lang, String locale) {
        inv.setItem(AWAKENING_CATALYST, named(Material.GRAY_DYE, c(lang.tr(locale, ChiselArcaneLang.AWAKENING_CATALYST_EMPTY)),
            lines(lang.tr(locale, ChiselArcaneLang.AWAKENING_CATALYST_LORE))));
    }
    /** Updates the level cost and quality preview before confirmation. */
    public static void refreshAwakening(Inventory inv, ChiselArcaneService service, LangService lang, String locale) {
        if (inv == null) return;
        ItemStack cat = inv.getItem(AWAKENING_CATALYST);
        // Anything isCatalyst rejects counts as no catalyst. The profile is still requested with
        // null, so a cost appears even before a catalyst is added.
        if (!service.awakening().isCatalyst(cat)) cat = null;
        ItemAwakeningService.Profile profile = service.awakening().profile(cat);
        String qualityKey = null;
        if (cat == null) {
            qualityKey = ChiselArcaneLang.AWAKENING_QUALITY_NONE;
        } else {
            // A profile id such as "Common" becomes the key
            // "chisel_arcane.awakening.qualities.common".
            qualityKey = ChiselArcaneLang.AWAKENING_QUALITY_PREFIX + profile.id().toLowerCase();
        }
        List<String> lore = new ArrayList<>();
        lore.add(c(lang.tr(locale, ChiselArcaneLang.AWAKENING_COST).replace("{cost}", String.valueOf(profile.levelCost()))));
        lore.add(c(lang.tr(locale, ChiselArcaneLang.AWAKENING_QUALITY).replace("{quality}", lang.tr(locale, qualityKey))));
        lore.add(" ");
        lore.add(c(lang.tr(locale, ChiselArcaneLang.AWAKENING_CONFIRM_LORE)));
        inv.setItem(AWAKENING_CONFIRM, named(Material.NETHER_STAR, c(lang.tr(locale, ChiselArcaneLang.AWAKENING_CONFIRM)), lore));
    }
    /**
     * Returns the bare item when the meta is null, turns a null name into a single space, skips
     * empty lore, and hides attribute and enchantment tooltips.
     */
    static ItemStack named(Material m, String name, List<String> lore) { ItemStack i = new ItemStack(m); ItemMeta meta = i.getItemMeta(); if (meta == null) return i; meta.setDisplayName(name != null ? name : " "); if (lore != null && !lore.isEmpty()) meta.setLore(lore); meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS); i.setItemMeta(meta); return i; }
    private static ItemStack filler() { return named(Material.GRAY_STAINED_GLASS_PANE, " ", null); }
    /**
     * Null or missing text gives an empty list. Literal backslash-n sequences become line breaks,
     * and blank lines are dropped, so "A\\n\\nB" yields two colored lines.
     */
    private static List<String> lines(String raw) { if (raw == null || raw.contains("<missing:")) return List.of(); List<String> out = new ArrayList<>(); for (String l : c(raw.replace("\\n", "\n")).split("\n")) if (!l.isBlank()) out.add(l); return out; }
    private static String c(String s) { return LangService.color(s); }
    /**
     * Missing titles fall back to "Chisel Arcano". The cut happens after coloring, so color codes
     * count toward the 32 characters.
     */
    private static String t(String s) { if (s == null || s.contains("<missing:")) return "Chisel Arcano"; String colored = c(s); return colored.length() > 32 ? colored.substring(0, 32) : colored; }
    /** Detects Paper without introducing a compile-time Paper-only dependency. */
    private static boolean isPaperRuntime() {
        // Detection relies only on the server name containing "paper", in any case.
        String name = Bukkit.getName();
        return name != null && name.toLowerCase().contains("paper");
    }
}
