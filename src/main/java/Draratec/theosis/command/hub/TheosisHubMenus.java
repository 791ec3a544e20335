/*
 * Builds the chest-style menus of a hub: a main hub, paged lists of perks, removable perks and
 * gems, a perk level picker and a gem tier picker. Each menu is created with its own
 * InventoryHolder subclass, which carries the state the menu was built from (page, id list, item
 * name, level, return page); every getInventory returns null, so the holder serves only as a
 * marker and state carrier. All visible text goes through tr, which looks up a language key, falls
 * back to a built-in default, fills {name} placeholders and applies LangService.color. show
 * displays a finished menu: Java players get it opened directly, while Bedrock players get it
 * rendered into one BedrockInventoryPages window that is reused while it stays open.
 */
package draratec.theosis.command.hub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import draratec.theosis.compat.BedrockInventoryPages;
import draratec.theosis.compat.BedrockPlayerSupport;
import draratec.theosis.config.LangService;
import draratec.theosis.core.PerkInstance;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Static builders only; the private constructor prevents instances.
 */
public final class TheosisHubMenus {
    private TheosisHubMenus() {}

    /**
     * Marker holder for the main hub, which needs no extra state.
     */
    public static final class HubMainHolder implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * Keeps the page shown and the full perk id list, so a slot index on this page maps back to
     * perkIds.get(page * 45 + slot). The list is stored as given, not copied, so it is shared with
     * the caller.
     */
    public static final class PerkListHolder implements InventoryHolder {
        public final int page;
        public final List<String> perkIds;
        public final String itemName;

        public PerkListHolder(int page, List<String> perkIds, String itemName) {
            this.page = page;
            this.perkIds = perkIds;
            this.itemName = itemName;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    public static final class PerkLevelHolder implements InventoryHolder {
        public final String perkId;
        public final int returnPage;
        /**
         * Unlike the other fields, level is not final and can be changed after the menu is built.
         * The "current level" label drawn by buildPerkLevel stays fixed at the build-time value
         * until the menu is rebuilt.
         */
        public int level;

        public PerkLevelHolder(String perkId, int level, int returnPage) {
            this.perkId = perkId;
            this.level = level;
            this.returnPage = returnPage;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    public static final class RemovePerkListHolder implements InventoryHolder {
        public final int page;
        public final List<PerkInstance> perks;
        public final String itemName;

        public RemovePerkListHolder(int page, List<PerkInstance> perks, String itemName) {
            this.page = page;
            // Copied, so later changes to the caller's list do not shift which perk a slot refers
            // to.
            this.perks = new ArrayList<>(perks);
            this.itemName = itemName;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    public static final class GemListHolder implements InventoryHolder {
        public final int page;
        public final List<String> gemIds;

        public GemListHolder(int page, List<String> gemIds) {
            this.page = page;
            this.gemIds = gemIds;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    public static final class GemTierHolder implements InventoryHolder {
        public final String gemId;
        public final int returnPage;

        public GemTierHolder(String gemId, int returnPage) {
            this.gemId = gemId;
            this.returnPage = returnPage;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * Java players get the built inventory opened as is. Bedrock players get its contents copied
     * into a shared window, so paging swaps the content instead of opening a new inventory.
     */
    static void show(Player player, Inventory page, LangService lang, String locale) {
        if (!BedrockPlayerSupport.isBedrock(player)) {
            player.openInventory(page);
            return;
        }

        // The lookup is keyed by this class, so only a window created below is reused. When one is
        // open, the new page is rendered into it, and updateInventory pushes the changed slots to
        // the client without reopening.
        BedrockInventoryPages current = BedrockInventoryPages.current(player, TheosisHubMenus.class);
        if (current != null) {
            current.render(page);
            player.updateInventory();
            return;
        }

        // The Bedrock window keeps the main hub title for every page, since only the content is
        // re-rendered later.
        BedrockInventoryPages window = new BedrockInventoryPages(TheosisHubMenus.class, tr(lang, locale, "hub.main.title", "&0Theosis HUB"));
        window.render(page);
        player.openInventory(window.getInventory());
    }

    public static void openMainHub(Player player, LangService lang, String locale) {
        show(player, buildMainHub(lang, locale), lang, locale);
    }

    /**
     * Hard-coded English variant with no language lookup. It uses the same slots 11, 13 and 15 as
     * the localized version below.
     */
    public static Inventory buildMainHub() {
        Inventory inv = Bukkit.createInventory(new HubMainHolder(), 27, "§0Theosis HUB");
        inv.setItem(11, icon(Material.ENCHANTED_BOOK, "§dPerks", List.of("§7Open compatible perks")));
        inv.setItem(13, icon(Material.REDSTONE_BLOCK, "§cRemove Perks", List.of("§7Remove perks from held item")));
        inv.setItem(15, icon(Material.AMETHYST_SHARD, "§aGems", List.of("§7Open gems")));
        return inv;
    }

    /**
     * Slots 11, 13 and 15 are the left, centre and right buttons of the middle row of a three-row
     * (27-slot) chest.
     */
    public static Inventory buildMainHub(LangService lang, String locale) {
        Inventory inv = Bukkit.createInventory(new HubMainHolder(), 27, tr(lang, locale, "hub.main.title", "&0Theosis HUB"));
        inv.setItem(11, icon(Material.ENCHANTED_BOOK,
                tr(lang, locale, "hub.main.perks.name", "&dPerks"),
                List.of(tr(lang, locale, "hub.main.perks.lore", "&7Open compatible perks for your held item"))));
        inv.setItem(13, icon(Material.REDSTONE_BLOCK,
                tr(lang, locale, "hub.main.remove_perks.name", "&cRemove Perks"),
                List.of(tr(lang, locale, "hub.main.remove_perks.lore", "&7Remove perks from your held item"))));
        inv.setItem(15, icon(Material.AMETHYST_SHARD,
                tr(lang, locale, "hub.main.gems.name", "&aGems"),
                List.of(tr(lang, locale, "hub.main.gems.lore", "&7Open available gems"))));
        return inv;
    }

    public static Inventory buildPerkList(LangService lang, String locale, int page, List<String> perkIds, String itemName) {
        String title = tr(lang, locale, "hub.perks.title", "&0Theosis: Perks (&7{item}&0)", Map.of("item", itemName));
        Inventory inv = Bukkit.createInventory(new PerkListHolder(page, perkIds, itemName), 54, title);

        // Slots 0 to 44 (five rows) hold entries and the sixth row holds navigation. For example,
        // 100 perks on page 2 give start 90 and end 100, filling slots 0 to 9. A page past the end
        // makes end smaller than start, so the loop skips and the grid stays empty.
        int perPage = 45;
        int start = page * perPage;
        int end = Math.min(start + perPage, perkIds.size());

        for (int i = start; i < end; i++) {
            String perkId = perkIds.get(i);
            inv.setItem(i - start, perkIcon(lang, locale, perkId));
        }

        // Navigation sits at the bottom-left (45), bottom-centre (49) and bottom-right (53) slots.
        // It is placed on every page, including the first and last, so range checks on paging are
        // left to whoever handles the click.
        inv.setItem(45, nav(Material.ARROW, tr(lang, locale, "hub.nav.previous", "&7Previous")));
        inv.setItem(49, nav(Material.BARRIER, tr(lang, locale, "hub.nav.return", "&cReturn")));
        inv.setItem(53, nav(Material.ARROW, tr(lang, locale, "hub.nav.next", "&7Next")));
        return inv;
    }

    public static Inventory buildPerkLevel(LangService lang, String locale, String perkId, int level, int returnPage) {
        // The raw perk id is shown in the title, not a display name.
        String title = tr(lang, locale, "hub.perk_level.title", "&0Perk: &b{perk}", Map.of("perk", perkId));
        Inventory inv = Bukkit.createInventory(new PerkLevelHolder(perkId, level, returnPage), 27, title);

        inv.setItem(11, nav(Material.RED_STAINED_GLASS_PANE, tr(lang, locale, "hub.perk_level.decrease", "&c-1 Level")));
        // The level is baked into the label text when the menu is built.
        inv.setItem(13, nav(Material.NETHER_STAR, tr(lang, locale, "hub.perk_level.current", "&eCurrent level: &f{level}", Map.of("level", String.valueOf(level)))));
        inv.setItem(15, nav(Material.LIME_STAINED_GLASS_PANE, tr(lang, locale, "hub.perk_level.increase", "&a+1 Level")));
        inv.setItem(22, nav(Material.ANVIL, tr(lang, locale, "hub.perk_level.apply", "&aApply to held item")));
        inv.setItem(26, nav(Material.BARRIER, tr(lang, locale, "hub.nav.back", "&cBack")));
        return inv;
    }

    public static Inventory buildRemovePerkList(LangService lang, String locale, int page, List<PerkInstance> perks, String itemName) {
        String title = tr(lang, locale, "hub.remove.title", "&0Theosis: Remove (&7{item}&0)", Map.of("item", itemName));
        Inventory inv = Bukkit.createInventory(new RemovePerkListHolder(page, perks, itemName), 54, title);

        int perPage = 45;
        int start = page * perPage;
        int end = Math.min(start + perPage, perks.size());

        for (int i = start; i < end; i++) {
            PerkInstance perk = perks.get(i);
            inv.setItem(i - start, removePerkIcon(lang, locale, perk));
        }

        inv.setItem(45, nav(Material.ARROW, tr(lang, locale, "hub.nav.previous", "&7Previous")));
        // Slot 48, just left of Return, adds a remove-all button that only this list has.
        inv.setItem(48, nav(Material.REDSTONE_BLOCK, tr(lang, locale, "hub.remove.remove_all", "&cRemove ALL perks")));
        inv.setItem(49, nav(Material.BARRIER, tr(lang, locale, "hub.nav.return", "&cReturn")));
        inv.setItem(53, nav(Material.ARROW, tr(lang, locale, "hub.nav.next", "&7Next")));
        return inv;
    }

    public static Inventory buildGemList(LangService lang, String locale, int page, List<String> gemIds) {
        Inventory inv = Bukkit.createInventory(new GemListHolder(page, gemIds), 54, tr(lang, locale, "hub.gems.title", "&0Theosis: Gems"));

        int perPage = 45;
        int start = page * perPage;
        int end = Math.min(start + perPage, gemIds.size());

        for (int i = start; i < end; i++) {
            String gemId = gemIds.get(i);
            inv.setItem(i - start, gemIcon(lang, locale, gemId));
        }

        inv.setItem(45, nav(Material.ARROW, tr(lang, locale, "hub.nav.previous", "&7Previous")));
        inv.setItem(49, nav(Material.BARRIER, tr(lang, locale, "hub.nav.return", "&cReturn")));
        inv.setItem(53, nav(Material.ARROW, tr(lang, locale, "hub.nav.next", "&7Next")));
        return inv;
    }

    public static Inventory buildGemTier(LangService lang, String locale, String gemId, int returnPage) {
        String title = tr(lang, locale, "hub.gem_tier.title", "&0Tier: &a{gem}", Map.of("gem", gemId));
        Inventory inv = Bukkit.createInventory(new GemTierHolder(gemId, returnPage), 27, title);

        // All three tiers use the same glass pane and differ only in their label text.
        inv.setItem(11, nav(Material.GLASS_PANE, tr(lang, locale, "hub.gem_tier.cracked", "&7CRACKED &8(1)")));
        inv.setItem(13, nav(Material.GLASS_PANE, tr(lang, locale, "hub.gem_tier.regular", "&fREGULAR &8(2)")));
        inv.setItem(15, nav(Material.GLASS_PANE, tr(lang, locale, "hub.gem_tier.flawless", "&bFLAWLESS &8(3)")));
        inv.setItem(22, nav(Material.BARRIER, tr(lang, locale, "hub.nav.back", "&cBack")));
        return inv;
    }

    private static ItemStack perkIcon(LangService lang, String locale, String perkId) {
        ItemStack it = new ItemStack(Material.PAPER);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(tr(lang, locale, "hub.perks.icon_name", "&b{perk}", Map.of("perk", perkId)));
            meta.setLore(List.of(
                    tr(lang, locale, "hub.perks.icon_lore_choose", "&7Click to choose level"),
                    tr(lang, locale, "hub.perks.icon_lore_id", "&8ID: {perk}", Map.of("perk", perkId))
            ));
            it.setItemMeta(meta);
        }
        return it;
    }

    private static ItemStack removePerkIcon(LangService lang, String locale, PerkInstance perk) {
        ItemStack it = new ItemStack(Material.RED_DYE);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            // Guards against a null perk or id, showing "unknown". The level is clamped to at
            // least 1, so a stored level of 0 or below displays as 1.
            String id = (perk == null || perk.perkId() == null) ? "unknown" : perk.perkId();
            int level = perk == null ? 1 : Math.max(1, perk.level());
            meta.setDisplayName(tr(lang, locale, "hub.remove.icon_name", "&cRemove &f{perk}", Map.of("perk", id)));
            meta.setLore(List.of(
                    tr(lang, locale, "hub.remove.icon_lore_level", "&7Level: &f{level}", Map.of("level", String.valueOf(level))),
                    tr(lang, locale, "hub.remove.icon_lore_click", "&7Click to remove this perk"),
                    tr(lang, locale, "hub.remove.icon_lore_id", "&8ID: {perk}", Map.of("perk", id))
            ));
            it.setItemMeta(meta);
        }
        return it;
    }

    private static ItemStack gemIcon(LangService lang, String locale, String gemId) {
        ItemStack it = new ItemStack(Material.AMETHYST_SHARD);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(tr(lang, locale, "hub.gems.icon_name", "&a{gem}", Map.of("gem", gemId)));
            meta.setLore(List.of(tr(lang, locale, "hub.gems.icon_lore", "&7Click to choose tier")));
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * Navigation buttons get only a display name and no lore. If the item has no meta, the plain
     * item is returned unnamed.
     */
    private static ItemStack nav(Material mat, String name) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            it.setItemMeta(meta);
        }
        return it;
    }

    private static ItemStack icon(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            it.setItemMeta(meta);
        }
        return it;
    }

    private static String tr(LangService lang, String locale, String key, String fallback) {
        return tr(lang, locale, key, fallback, Map.of());
    }

    /**
     * A null lang or locale, a null lookup result, a result containing "<missing:", or any
     * Throwable from the lookup all leave the fallback in place. Placeholders are then replaced
     * literally in both cases. For example, the fallback "&0Perk: &b{perk}" with perk set to
     * "speed" becomes "&0Perk: &bspeed".
     */
    private static String tr(LangService lang, String locale, String key, String fallback, Map<String, String> placeholders) {
        String value = fallback;
        try {
            if (lang != null && locale != null) {
                String raw = lang.tr(locale, key);
                if (raw != null && !raw.contains("<missing:")) {
                    value = raw;
                }
            }
        } catch (Throwable ignored) {
            value = fallback;
        }
        if (placeholders != null && !placeholders.isEmpty()) {
            for (Map.Entry<String, String> e : placeholders.entrySet()) {
                value = value.replace("{" + e.getKey() + "}", e.getValue());
            }
        }
        // Colouring is applied last, so it also covers the substituted placeholder values.
        return LangService.color(value);
    }
}
