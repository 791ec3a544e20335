/*
 * Builds chest-style menus for an enchant library: a 54-slot main view listing stored enchant
 * points 27 per page, a 27-slot level picker, and a 54-slot access view of online players. Each
 * open method fetches the library data from the service and returns silently if there is none. It
 * then creates an inventory owned by a holder that records the library id and page, covers it with
 * filler panes, and places icons. Icons carry the enchant key, "key|level" or a player UUID in
 * persistent data, so a clicked item identifies itself. Bedrock players get the level picker
 * redrawn inside the main inventory, and the holder's selectedEnchant tracks which view is
 * showing.
 */
package draratec.theosis.modules.enchantlibrary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import draratec.theosis.compat.BedrockPlayerSupport;
import draratec.theosis.config.LangService;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

public final class EnchantLibraryGui {
    /**
     * Back button slot in the 27-slot Java level view, the middle of the bottom row.
     */
    static final int LEVEL_BACK_SLOT = 22;
    /**
     * Back button slot when levels are drawn into the 54-slot main inventory; it is the same slot
     * the main view uses for its close button.
     */
    static final int BEDROCK_LEVEL_BACK_SLOT = 49;
    // Level slots in the Bedrock view; the header (4) and back button (49) slots are left out
    private static final int[] BEDROCK_LEVEL_SLOTS = {
        9, 10, 11, 12, 13, 14, 15, 16, 17,
        0, 1, 2, 3, 5, 6, 7,
        45, 46, 47, 48, 50, 51, 52, 53
    };
    private final EnchantLibraryService service;
    private final LangService lang;

    public EnchantLibraryGui(EnchantLibraryService service, LangService lang) {
        this.service = service;
        this.lang = lang;
    }

    /**
     * The page is not bounded here; a page past the last entry leaves slots 18 to 44 as filler
     * panes.
     */
    public void openMain(Player player, String libraryId, int page) {
        EnchantLibraryStorage.LibraryData data = service.data(libraryId);
        if (data == null) return;
        String locale = LangService.normalize(player.getLocale());
        MainHolder holder = new MainHolder(libraryId, page);
        Inventory inv = Bukkit.createInventory(holder, 54, trim(lang.tr(locale, "enchant_library.gui.main_title")));
        // Must be set before renderMain, which reads the inventory back through
        // holder.getInventory().
        holder.inventory = inv;
        renderMain(player, holder, data, locale);
        player.openInventory(inv);
    }

    /**
     * Layout is info barrel at 4, access head at 8, enchant icons at 18 to 44, previous at 45,
     * close at 49 and next at 53; every other slot stays a gray pane.
     */
    private void renderMain(Player player, MainHolder holder, EnchantLibraryStorage.LibraryData data, String locale) {
        Inventory inv = holder.getInventory();
        fill(inv, new ItemStack(Material.GRAY_STAINED_GLASS_PANE));
        inv.setItem(4, named(Material.BARREL, lang.tr(locale, "enchant_library.gui.info_name"), List.of(
            lang.tr(locale, "enchant_library.gui.info_capacity").replace("{used}", String.valueOf(data.usedCapacity)).replace("{max}", String.valueOf(service.capacity())),
            lang.tr(locale, "enchant_library.gui.info_mode").replace("{value}", data.publicAccess ? lang.tr(locale, "enchant_library.gui.public") : lang.tr(locale, "enchant_library.gui.private")),
            " ",
            lang.tr(locale, "enchant_library.gui.deposit_hint"))));
        inv.setItem(8, named(Material.PLAYER_HEAD, lang.tr(locale, "enchant_library.gui.access_name"), List.of(
            lang.tr(locale, "enchant_library.gui.access_hint"),
            data.isOwner(player.getUniqueId()) ? lang.tr(locale, "enchant_library.gui.access_owner") : lang.tr(locale, "enchant_library.gui.access_not_owner"))));
        List<Map.Entry<String, Integer>> enchants = new ArrayList<>(data.points.entrySet());
        // Sorting by key keeps each page's contents the same between opens. For page 1, start is
        // 27, so entries 27 to 53 fill slots 18 to 44.
        enchants.sort(Comparator.comparing(Map.Entry::getKey));
        boolean bedrock = BedrockPlayerSupport.isBedrock(player);
        int start = holder.page * 27;
        for (int i = 0; i < 27; i++) {
            int idx = start + i;
            // Once entries run out the loop stops, and the remaining slots keep their filler pane.
            if (idx >= enchants.size()) break;
            int slot = 18 + i;
            Map.Entry<String, Integer> entry = enchants.get(idx);
            inv.setItem(slot, enchantIcon(locale, entry.getKey(), entry.getValue(), bedrock));
        }
        inv.setItem(45, named(Material.ARROW, lang.tr(locale, "enchant_library.gui.previous"), null));
        inv.setItem(49, named(Material.BARRIER, lang.tr(locale, "enchant_library.gui.close"), null));
        inv.setItem(53, named(Material.ARROW, lang.tr(locale, "enchant_library.gui.next"), null));
    }

    /**
     * Rewrites the already open main inventory with the level layout instead of opening a new one.
     * updateInventory sends the changed contents to the client.
     */
    void showBedrockLevels(Player player, MainHolder holder, String enchantKey) {
        EnchantLibraryStorage.LibraryData data = service.data(holder.libraryId);
        if (data == null) return;
        renderLevels(holder.getInventory(), LangService.normalize(player.getLocale()), data, enchantKey, true);
        // A non-null value marks the holder as showing the level view for this enchant.
        holder.selectedEnchant = enchantKey;
        player.updateInventory();
    }

    /**
     * Redraws the main layout over the level view in the same inventory. Clearing selectedEnchant
     * marks the holder as back on the main view.
     */
    void showBedrockMain(Player player, MainHolder holder) {
        EnchantLibraryStorage.LibraryData data = service.data(holder.libraryId);
        if (data == null) return;
        renderMain(player, holder, data, LangService.normalize(player.getLocale()));
        holder.selectedEnchant = null;
        player.updateInventory();
    }

    /**
     * Opens a separate 27-slot inventory for the level picker; the Bedrock path uses
     * showBedrockLevels instead.
     */
    public void openLevels(Player player, String libraryId, String enchantKey) {
        EnchantLibraryStorage.LibraryData data = service.data(libraryId);
        if (data == null) return;
        String locale = LangService.normalize(player.getLocale());
        LevelHolder holder = new LevelHolder(libraryId, enchantKey);
        Inventory inv = Bukkit.createInventory(holder, 27, trim(lang.tr(locale, "enchant_library.gui.level_title")));
        holder.inventory = inv;
        renderLevels(inv, locale, data, enchantKey, false);
        player.openInventory(inv);
    }

    private void renderLevels(Inventory inv, String locale, EnchantLibraryStorage.LibraryData data, String enchantKey, boolean bedrock) {
        // A missing key counts as 0 points, and a negative stored value is clamped to 0 before the
        // service computes the highest craftable level.
        int points = Math.max(0, data.points.getOrDefault(enchantKey, 0));
        int max = service.maxCraftableLevel(enchantKey, points);
        Enchantment enchantment = service.enchantmentFromKey(enchantKey);
        fill(inv, new ItemStack(Material.BLACK_STAINED_GLASS_PANE));
        // An unknown key still gets a plain enchanted book as its header, so slot 4 is always
        // filled.
        ItemStack header = enchantment == null ? new ItemStack(Material.ENCHANTED_BOOK) : service.createEnchantedBook(enchantment, 1);
        ItemMeta headerMeta = header.getItemMeta();
        if (headerMeta != null) {
            headerMeta.setLore(List.of(
                lang.tr(locale, "enchant_library.gui.points").replace("{value}", String.valueOf(points)),
                lang.tr(locale, "enchant_library.gui.max_level").replace("{value}", String.valueOf(max))));
            headerMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            header.setItemMeta(headerMeta);
        }
        inv.setItem(4, header);
        int maxLevel = service.maxLevelForEnchant(enchantKey);
        // The Bedrock layout has only 24 free slots, so levels above 24 are not drawn there.
        if (bedrock) maxLevel = Math.min(maxLevel, BEDROCK_LEVEL_SLOTS.length);
        for (int level = 1; level <= maxLevel; level++) {
            // Java places level n at slot 8 + n, so levels 1 to 9 fill the second row. Bedrock
            // fills the second row first, then the top row around the header, then the bottom row
            // around the back button.
            int slot = bedrock ? BEDROCK_LEVEL_SLOTS[level - 1] : 9 + (level - 1);
            int cost = service.pointsRequiredForLevel(level);
            // With max 3, levels 1 to 3 show as books and level 4 upward show as unavailable dye.
            boolean ok = level <= max;
            inv.setItem(slot, levelIcon(locale, enchantKey, level, cost, ok));
        }
        // The back arrow is placed after the level icons, so it takes its slot even if a level was
        // drawn there.
        int backSlot = bedrock ? BEDROCK_LEVEL_BACK_SLOT : LEVEL_BACK_SLOT;
        inv.setItem(backSlot, named(Material.ARROW, lang.tr(locale, "enchant_library.gui.back"), null));
    }

    /**
     * Lists online players, except the library owner, 27 per page in case-insensitive name order.
     * Slot 4 shows a lime or red dye for public or private mode, and slot 49 holds a back arrow
     * rather than close.
     */
    public void openAccess(Player player, String libraryId, int page) {
        EnchantLibraryStorage.LibraryData data = service.data(libraryId);
        if (data == null) return;
        String locale = LangService.normalize(player.getLocale());
        AccessHolder holder = new AccessHolder(libraryId, page);
        Inventory inv = Bukkit.createInventory(holder, 54, trim(lang.tr(locale, "enchant_library.gui.access_title")));
        holder.inventory = inv;
        fill(inv, new ItemStack(Material.BLUE_STAINED_GLASS_PANE));
        inv.setItem(4, named(data.publicAccess ? Material.LIME_DYE : Material.RED_DYE,
            lang.tr(locale, "enchant_library.gui.access_mode_name"),
            List.of(
                lang.tr(locale, "enchant_library.gui.info_mode").replace("{value}", data.publicAccess ? lang.tr(locale, "enchant_library.gui.public") : lang.tr(locale, "enchant_library.gui.private")),
                lang.tr(locale, "enchant_library.gui.access_toggle_hint"))));
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        online.sort(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER));
        // The owner is removed before paging, so page indices count only the other players. With
        // no owner set, nobody is removed.
        online.removeIf(p -> data.owner != null && data.owner.equals(p.getUniqueId()));
        int start = page * 27;
        for (int i = 0; i < 27; i++) {
            int idx = start + i;
            if (idx >= online.size()) break;
            int slot = 18 + i;
            Player target = online.get(idx);
            boolean allowed = data.allowed.contains(target.getUniqueId());
            inv.setItem(slot, playerHead(locale, target, allowed));
        }
        inv.setItem(45, named(Material.ARROW, lang.tr(locale, "enchant_library.gui.previous"), null));
        inv.setItem(49, named(Material.ARROW, lang.tr(locale, "enchant_library.gui.back"), null));
        inv.setItem(53, named(Material.ARROW, lang.tr(locale, "enchant_library.gui.next"), null));
        player.openInventory(inv);
    }

    /**
     * The lore shows points, highest craftable level and a blank spacer line. It then adds one
     * Bedrock hint or two Java click hints, and the item is tagged with the bare enchant key.
     */
    private ItemStack enchantIcon(String locale, String enchantKey, int points, boolean bedrock) {
        Enchantment ench = service.enchantmentFromKey(enchantKey);
        ItemStack item = ench == null ? new ItemStack(Material.ENCHANTED_BOOK) : service.createEnchantedBook(ench, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        int max = service.maxCraftableLevel(enchantKey, points);
        List<String> lore = new ArrayList<>(List.of(
            lang.tr(locale, "enchant_library.gui.points").replace("{value}", String.valueOf(points)),
            lang.tr(locale, "enchant_library.gui.max_level").replace("{value}", String.valueOf(max)),
            " "));
        if (bedrock) {
            lore.add(lang.tr(locale, "enchant_library.gui.bedrock_choose_level"));
        } else {
            lore.add(lang.tr(locale, "enchant_library.gui.left_click_highest"));
            lore.add(lang.tr(locale, "enchant_library.gui.right_click_levels"));
        }
        meta.setLore(lore);
        meta.getPersistentDataContainer().set(service.guiEnchantKey(), PersistentDataType.STRING, enchantKey);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * An available level of a known enchant becomes a book at that level; anything else becomes
     * gray dye. The item is tagged with the enchant key plus "|" and the level, so level 3 ends in
     * "|3". The tag is set even when the level is unavailable.
     */
    private ItemStack levelIcon(String locale, String enchantKey, int level, int cost, boolean available) {
        Enchantment ench = service.enchantmentFromKey(enchantKey);
        ItemStack item = available && ench != null ? service.createEnchantedBook(ench, level) : new ItemStack(Material.GRAY_DYE);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        // The gray "unavailable" name is used when the level is out of reach or the enchant is
        // unknown. The second lore line depends only on availability.
        if (!available || ench == null) meta.setDisplayName(LangService.color("&7" + lang.tr(locale, "enchant_library.gui.level_unavailable") + " " + roman(level)));
        meta.setLore(List.of(
            lang.tr(locale, "enchant_library.gui.cost").replace("{value}", String.valueOf(cost)),
            available ? lang.tr(locale, "enchant_library.gui.level_available") : lang.tr(locale, "enchant_library.gui.level_unavailable")));
        meta.getPersistentDataContainer().set(service.guiEnchantKey(), PersistentDataType.STRING, enchantKey + "|" + level);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The name is green when the player is on the allowed list and gray otherwise, and a null name
     * shows as "Unknown". The UUID string is stored under the service's player key.
     */
    private ItemStack playerHead(String locale, OfflinePlayer player, boolean allowed) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        if (meta == null) return item;
        meta.setOwningPlayer(player);
        meta.setDisplayName((allowed ? "§a" : "§7") + Objects.toString(player.getName(), "Unknown"));
        meta.setLore(List.of(
            allowed ? lang.tr(locale, "enchant_library.gui.allowed") : lang.tr(locale, "enchant_library.gui.not_allowed"),
            lang.tr(locale, "enchant_library.gui.click_toggle_player")));
        meta.getPersistentDataContainer().set(service.guiPlayerKey(), PersistentDataType.STRING, player.getUniqueId().toString());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * A null lore leaves the lore unset; attributes are hidden on every item built here.
     */
    private ItemStack named(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.setDisplayName(name);
        if (lore != null) meta.setLore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Overwriting every slot clears any previous layout, which matters when a Bedrock view is
     * redrawn in place.
     */
    private void fill(Inventory inv, ItemStack item) {
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, item);
    }

    private String yesNo(String locale, boolean value) {
        return value ? lang.tr(locale, "enchant_library.gui.yes") : lang.tr(locale, "enchant_library.gui.no");
    }

    /**
     * A null title becomes "Library", and a 40-character title keeps only its first 32 characters.
     */
    private static String trim(String s) {
        return s == null ? "Library" : s.length() > 32 ? s.substring(0, 32) : s;
    }

    /**
     * 0 maps to an empty string and 1 to 10 map to numerals. 11, or a negative number, falls back
     * to plain digits, so 12 gives "12".
     */
    private static String roman(int n) {
        String[] romans = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        return n >= 0 && n < romans.length ? romans[n] : String.valueOf(n);
    }

    /**
     * Marks an inventory as a library main view. Its inventory field is filled by openMain right
     * after creation.
     */
    public static final class MainHolder implements InventoryHolder {
        public final String libraryId;
        public final int page;
        private Inventory inventory;
        String selectedEnchant;

        public MainHolder(String libraryId, int page) {
            this.libraryId = libraryId;
            this.page = page;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Marks the separate Java level view and records which enchant and library it shows.
     */
    public static final class LevelHolder implements InventoryHolder {
        public final String libraryId;
        public final String enchantKey;
        private Inventory inventory;

        public LevelHolder(String libraryId, String enchantKey) {
            this.libraryId = libraryId;
            this.enchantKey = enchantKey;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Marks the access view; page is the zero-based index used to slice the sorted player list.
     */
    public static final class AccessHolder implements InventoryHolder {
        public final String libraryId;
        public final int page;
        private Inventory inventory;

        public AccessHolder(String libraryId, int page) {
            this.libraryId = libraryId;
            this.page = page;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
