package draratec.theosis.modules.enchantlibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.LangService;
import draratec.theosis.util.BlockStateAccess;
import draratec.theosis.util.EnchantmentLimits;
import draratec.theosis.util.InventoryAccess;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.Directional;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Rules of the enchant library: the library item and its placed barrel, the structure around it,
 * access, and the points ledger behind deposits and withdrawals. A placed library is a barrel whose
 * tile data holds its library id; everything else lives in {@link EnchantLibraryStorage}.
 */
public final class EnchantLibraryService {
    /**
     * Used when enchant_library.capacity is not set. Points double per level, so this holds eight
     * level-X books or 256 level-V books.
     */
    private static final int DEFAULT_CAPACITY = 4096;

    private final TheosisPlugin plugin;
    private final LangService lang;
    private final EnchantLibraryStorage storage;
    private final NamespacedKey libraryItemKey;
    private final NamespacedKey libraryIdKey;
    private final NamespacedKey readyKey;
    private final NamespacedKey libraryBookKey;
    private final NamespacedKey guiEnchantKey;
    private final NamespacedKey guiPlayerKey;

    private volatile Consumer<Block> modelListener;

    public EnchantLibraryService(TheosisPlugin plugin, LangService lang, EnchantLibraryStorage storage) {
        this.plugin = plugin;
        this.lang = lang;
        this.storage = storage;
        this.libraryItemKey = new NamespacedKey(plugin, "theosis_enchant_library_item");
        this.libraryIdKey = new NamespacedKey(plugin, "theosis_enchant_library_id");
        this.readyKey = new NamespacedKey(plugin, "theosis_enchant_library_ready");
        this.libraryBookKey = new NamespacedKey(plugin, "theosis_enchant_library_book");
        this.guiEnchantKey = new NamespacedKey(plugin, "enchant_library_gui_enchant");
        this.guiPlayerKey = new NamespacedKey(plugin, "enchant_library_gui_player");
    }

    /** A single stored enchantment read from a book; the key is the namespaced enchant key. */
    public static final class StoredEnchant {
        public final String key;
        public final int level;

        StoredEnchant(String key, int level) {
            this.key = key;
            this.level = level;
        }
    }

    /** On failure only messageKey is set; it is a lang key the caller sends to the player. */
    public static final class DepositResult {
        public final boolean success;
        public final String messageKey;
        public final String enchantKey;
        public final int level;

        private DepositResult(boolean success, String messageKey, String enchantKey, int level) {
            this.success = success;
            this.messageKey = messageKey;
            this.enchantKey = enchantKey;
            this.level = level;
        }

        static DepositResult fail(String messageKey) {
            return new DepositResult(false, messageKey, null, 0);
        }
    }

    /** On success item is the withdrawn book and cost the points it took. */
    public static final class WithdrawResult {
        public final boolean success;
        public final String messageKey;
        public final ItemStack item;
        public final String enchantKey;
        public final int level;
        public final int cost;

        private WithdrawResult(boolean success, String messageKey, ItemStack item, String enchantKey, int level, int cost) {
            this.success = success;
            this.messageKey = messageKey;
            this.item = item;
            this.enchantKey = enchantKey;
            this.level = level;
            this.cost = cost;
        }

        static WithdrawResult fail(String messageKey) {
            return new WithdrawResult(false, messageKey, null, null, 0, 0);
        }
    }

    public TheosisPlugin plugin() {
        return plugin;
    }

    /** The module points this at the visuals while they run and clears it before stopping them. */
    public void setModelListener(Consumer<Block> listener) {
        this.modelListener = listener;
    }

    // ----- items -----

    /**
     * A fresh library barrel named in the locale; null uses the default locale. The marker tag is
     * what makes placing it bind a library.
     */
    public ItemStack createLibraryItem(String locale) {
        ItemStack item = new ItemStack(Material.BARREL);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.setDisplayName(trOr(locale, "enchant_library.item.name", "&dBiblioteca Arcana"));
        String loreRaw = trOr(locale, "enchant_library.item.lore", "&7Almacena y administra encantamientos.");
        List<String> lore = new ArrayList<>();
        // Escaped "\n" and real newlines both split lines, and blank lines are dropped, as in the
        // craft listener that relocalizes this item.
        for (String line : loreRaw.replace("\\n", "\n").split("\n")) {
            if (!line.isBlank()) lore.add(LangService.color(line));
        }
        if (!lore.isEmpty()) meta.setLore(lore);
        meta.getPersistentDataContainer().set(libraryItemKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The item a broken library drops. It carries the library id, so placing it again reopens the
     * same points instead of starting an empty library.
     */
    public ItemStack createDroppedLibraryItem(String id) {
        ItemStack item = createLibraryItem(null);
        ItemMeta meta = item.getItemMeta();
        if (meta == null || id == null) return item;
        meta.getPersistentDataContainer().set(libraryIdKey, PersistentDataType.STRING, id);
        item.setItemMeta(meta);
        return item;
    }

    public boolean isLibraryItem(ItemStack item) {
        if (item == null || item.getType() != Material.BARREL || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        Byte mark = meta.getPersistentDataContainer().get(libraryItemKey, PersistentDataType.BYTE);
        return mark != null && mark == (byte) 1;
    }

    /** Only books made by createEnchantedBook carry the mark; vanilla books stay vanilla. */
    public boolean isLibraryEnchantBook(ItemStack item) {
        if (item == null || item.getType() != Material.ENCHANTED_BOOK || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        Byte mark = meta.getPersistentDataContainer().get(libraryBookKey, PersistentDataType.BYTE);
        return mark != null && mark == (byte) 1;
    }

    /** Null unless the book stores exactly one enchantment. */
    public StoredEnchant readSingleStoredEnchant(ItemStack item) {
        if (item == null || item.getType() != Material.ENCHANTED_BOOK || !item.hasItemMeta()) return null;
        if (!(item.getItemMeta() instanceof EnchantmentStorageMeta meta)) return null;
        Map<Enchantment, Integer> stored = meta.getStoredEnchants();
        if (stored.size() != 1) return null;
        Map.Entry<Enchantment, Integer> entry = stored.entrySet().iterator().next();
        return new StoredEnchant(enchantKey(entry.getKey()), entry.getValue());
    }

    /**
     * Levels above the vanilla maximum are stored as they are; maxLevelForEnchant already limits
     * what the library hands out.
     */
    public ItemStack createEnchantedBook(Enchantment enchantment, int level) {
        ItemStack item = new ItemStack(Material.ENCHANTED_BOOK);
        if (!(item.getItemMeta() instanceof EnchantmentStorageMeta meta)) return item;
        meta.addStoredEnchant(enchantment, Math.max(1, level), true);
        meta.getPersistentDataContainer().set(libraryBookKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    // ----- blocks and structure -----

    /**
     * Links the placed barrel to a library. A dropped library item reuses its stored library, with
     * its owner and points; any other library item creates a new one owned by the placer. Null
     * when the block cannot hold the id.
     */
    public String bindPlacedBlock(Block block, ItemStack item, Player player) {
        if (block == null || block.getType() != Material.BARREL || !isLibraryItem(item)) return null;
        // A snapshot state is needed here, because the id is written back with update().
        BlockState state = block.getState();
        if (!(state instanceof TileState tile)) return null;

        String linked = item.getItemMeta().getPersistentDataContainer().get(libraryIdKey, PersistentDataType.STRING);
        EnchantLibraryStorage.LibraryData data = linked == null ? null : storage.get(linked);
        if (data == null) {
            data = storage.getOrCreate(UUID.randomUUID().toString(), player.getUniqueId(), true);
        }
        // The stored location follows the latest placement, so refreshVisuals and
        // isStructureValid(id) find the barrel.
        data.world = block.getWorld().getName();
        data.x = block.getX();
        data.y = block.getY();
        data.z = block.getZ();
        storage.put(data);

        tile.getPersistentDataContainer().set(libraryIdKey, PersistentDataType.STRING, data.id);
        tile.update(true, false);
        return data.id;
    }

    /** Asks the visuals, if running, to rebuild the model of the library's barrel. */
    public void refreshVisuals(String id) {
        Consumer<Block> listener = modelListener;
        Block barrel = barrelOf(data(id));
        if (listener == null || barrel == null) return;
        // Exceptions from the visuals are logged, so a model failure never breaks placing or
        // opening a library.
        try {
            listener.accept(barrel);
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("Enchant library visual update: " + ex.getMessage());
        }
    }

    public boolean isLibraryBlock(Block block) {
        return libraryIdFromBlock(block) != null;
    }

    /** The id tag on the barrel's tile data, or null when the block is no library. */
    public String libraryIdFromBlock(Block block) {
        if (block == null || block.getType() != Material.BARREL) return null;
        if (!(BlockStateAccess.readOnlyState(block) instanceof TileState tile)) return null;
        return tile.getPersistentDataContainer().get(libraryIdKey, PersistentDataType.STRING);
    }

    /**
     * The library barrel itself, or a plain bookshelf of its structure. Chiseled bookshelves are
     * left out so they keep their vanilla book slots, which the shelf models show.
     */
    public String libraryIdFromRelatedBlock(Block block) {
        if (block == null) return null;
        String own = libraryIdFromBlock(block);
        if (own != null) return own;
        if (block.getType() != Material.BOOKSHELF || !isShelf(block.getType())) return null;
        // Structure shelves sit directly beside the barrel, so only the four horizontal neighbours
        // can own this one.
        for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST}) {
            Block barrel = block.getRelative(face);
            String id = libraryIdFromBlock(barrel);
            if (id == null) continue;
            for (Block shelf : structureShelves(barrel)) {
                if (sameBlock(shelf, block)) return id;
            }
        }
        return null;
    }

    /** False when the library has no placed barrel, or its stored place now holds another block. */
    public boolean isStructureValid(String id) {
        Block barrel = barrelOf(data(id));
        return barrel != null && id.equals(libraryIdFromBlock(barrel)) && isStructureValid(barrel);
    }

    /** A library barrel with a shelf on both sides of its front. */
    public boolean isStructureValid(Block barrel) {
        if (!isLibraryBlock(barrel)) return false;
        for (Block shelf : structureShelves(barrel)) {
            if (!isShelf(shelf.getType())) return false;
        }
        return true;
    }

    /**
     * The shelf positions of the structure: left and right of the barrel's front, where the book
     * model floats. They are worked out from the facing alone, without reading the shelf blocks, so
     * the visuals can check their chunks first. Barrels facing up or down count as facing north,
     * as in the model's yaw.
     */
    public List<Block> structureShelves(Block barrel) {
        BlockFace facing = barrel.getBlockData() instanceof Directional directional ? directional.getFacing() : BlockFace.NORTH;
        boolean alongZ = facing != BlockFace.EAST && facing != BlockFace.WEST;
        return alongZ
                ? List.of(barrel.getRelative(BlockFace.WEST), barrel.getRelative(BlockFace.EAST))
                : List.of(barrel.getRelative(BlockFace.NORTH), barrel.getRelative(BlockFace.SOUTH));
    }

    /**
     * The mark lives in the barrel's tile data, so the awaken animation does not replay after a
     * restart for a structure that never changed.
     */
    public void setStructureReadyMarked(Block barrel, boolean ready) {
        if (barrel == null || barrel.getType() != Material.BARREL) return;
        BlockState state = barrel.getState();
        if (!(state instanceof TileState tile)) return;
        if (ready) tile.getPersistentDataContainer().set(readyKey, PersistentDataType.BYTE, (byte) 1);
        else tile.getPersistentDataContainer().remove(readyKey);
        tile.update(true, false);
    }

    public boolean isStructureReadyMarked(Block barrel) {
        if (barrel == null || barrel.getType() != Material.BARREL) return false;
        if (!(BlockStateAccess.readOnlyState(barrel) instanceof TileState tile)) return false;
        Byte mark = tile.getPersistentDataContainer().get(readyKey, PersistentDataType.BYTE);
        return mark != null && mark == (byte) 1;
    }

    /** True for the vanilla inventory of a library barrel, which is never used. */
    public boolean isLibraryContainer(Inventory inventory) {
        return InventoryAccess.readOnlyHolder(inventory) instanceof Barrel barrel
                && barrel.getPersistentDataContainer().has(libraryIdKey, PersistentDataType.STRING);
    }

    // ----- data and access -----

    public EnchantLibraryStorage.LibraryData data(String id) {
        // The cache map rejects null keys, and a block without a library has no id.
        return id == null ? null : storage.get(id);
    }

    public boolean canUse(Player player, EnchantLibraryStorage.LibraryData data) {
        UUID uuid = player.getUniqueId();
        return data.isOwner(uuid) || data.publicAccess || data.allowed.contains(uuid);
    }

    /** A library whose owner could not be read may be broken by anyone. */
    public boolean canBreak(Player player, EnchantLibraryStorage.LibraryData data) {
        return data.owner == null || data.isOwner(player.getUniqueId());
    }

    public void togglePublicAccess(EnchantLibraryStorage.LibraryData data) {
        data.publicAccess = !data.publicAccess;
        storage.put(data);
    }

    public void toggleAllowed(EnchantLibraryStorage.LibraryData data, UUID player) {
        if (!data.allowed.remove(player)) data.allowed.add(player);
        storage.put(data);
    }

    /** Points one library can hold over all enchantments. */
    public int capacity() {
        return Math.max(1, plugin.getConfig().getInt("enchant_library.capacity", DEFAULT_CAPACITY));
    }

    // ----- points and levels -----

    /**
     * Stores one single-enchant book as points, worth what the same level costs to take out. Books
     * above the library's level cap are refused, so every point can be withdrawn again.
     */
    public DepositResult deposit(Player player, String libraryId, ItemStack oneBook) {
        EnchantLibraryStorage.LibraryData data = data(libraryId);
        if (data == null) return DepositResult.fail("enchant_library.messages.missing_library");
        if (!canUse(player, data)) return DepositResult.fail("enchant_library.messages.no_access");
        StoredEnchant stored = readSingleStoredEnchant(oneBook);
        if (stored == null) return DepositResult.fail("enchant_library.messages.invalid_book");
        if (stored.level < 1 || stored.level > maxLevelForEnchant(stored.key)) {
            return DepositResult.fail("enchant_library.messages.level_not_allowed");
        }
        int points = pointsRequiredForLevel(stored.level);
        // The check and the update happen under one lock, so two deposits can't both pass the
        // capacity check.
        synchronized (data) {
            if ((long) data.usedCapacity + points > capacity()) {
                return DepositResult.fail("enchant_library.messages.library_full");
            }
            data.points.merge(stored.key, points, Integer::sum);
            data.usedCapacity += points;
        }
        storage.save();
        return new DepositResult(true, "enchant_library.messages.deposit_success", stored.key, stored.level);
    }

    /** Spends the level's points and hands out a library book of that level. */
    public WithdrawResult withdraw(String libraryId, String enchantKey, int level) {
        EnchantLibraryStorage.LibraryData data = data(libraryId);
        if (data == null) return WithdrawResult.fail("enchant_library.messages.missing_library");
        Enchantment enchantment = enchantmentFromKey(enchantKey);
        if (enchantment == null) return WithdrawResult.fail("enchant_library.messages.unknown_enchant");
        if (level < 1 || level > maxLevelForEnchant(enchantKey)) {
            return WithdrawResult.fail("enchant_library.messages.level_not_allowed");
        }
        int cost = pointsRequiredForLevel(level);
        synchronized (data) {
            int points = Math.max(0, data.points.getOrDefault(enchantKey, 0));
            if (points < cost) return WithdrawResult.fail("enchant_library.messages.not_enough_points");
            // An emptied entry is dropped, so its icon leaves the GUI.
            if (points == cost) data.points.remove(enchantKey);
            else data.points.put(enchantKey, points - cost);
            data.usedCapacity = Math.max(0, data.usedCapacity - cost);
        }
        storage.save();
        return new WithdrawResult(true, "enchant_library.messages.withdraw_success",
                createEnchantedBook(enchantment, level), enchantKey, level, cost);
    }

    /** The highest level the points pay for, or 0 when not even level I is affordable. */
    public int maxCraftableLevel(String enchantKey, int points) {
        for (int level = maxLevelForEnchant(enchantKey); level >= 1; level--) {
            if (pointsRequiredForLevel(level) <= points) return level;
        }
        return 0;
    }

    /**
     * The anvil cap from loot/enchants.yml: the vanilla maximum unless caps raise it, 0 for
     * blacklisted or unknown enchantments.
     */
    public int maxLevelForEnchant(String enchantKey) {
        Enchantment enchantment = enchantmentFromKey(enchantKey);
        if (enchantment == null) return 0;
        return EnchantmentLimits.anvilCap(plugin.configService().enchants(), enchantment);
    }

    /**
     * Doubles per level, like two anvil books of one level making the next: I costs 1, II 2, III 4,
     * V 16, X 512.
     */
    public int pointsRequiredForLevel(int level) {
        if (level <= 1) return 1;
        // From level 32 on the shift would overflow.
        return level >= 32 ? Integer.MAX_VALUE : 1 << (level - 1);
    }

    /** Accepts "minecraft:sharpness" and bare "sharpness", in any case. */
    public Enchantment enchantmentFromKey(String enchantKey) {
        NamespacedKey key = parseKey(enchantKey);
        return key == null ? null : Enchantment.getByKey(key);
    }

    /** The client translation key, e.g. "enchantment.minecraft.sharpness". */
    public String enchantTranslationKey(String enchantKey) {
        NamespacedKey key = parseKey(enchantKey);
        return key == null ? String.valueOf(enchantKey) : "enchantment." + key.getNamespace() + "." + key.getKey();
    }

    /** A readable name from the key, for when the translated one can't be sent: "Fire Aspect". */
    public String enchantDisplayName(String enchantKey) {
        NamespacedKey key = parseKey(enchantKey);
        String path = key == null ? String.valueOf(enchantKey) : key.getKey();
        StringBuilder out = new StringBuilder();
        for (String word : path.split("_")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    // ----- GUI -----

    /** Tags enchant icons with the enchant key, and level buttons with "key|level". */
    public NamespacedKey guiEnchantKey() {
        return guiEnchantKey;
    }

    /** Tags player heads in the access GUI with the player's UUID. */
    public NamespacedKey guiPlayerKey() {
        return guiPlayerKey;
    }

    public boolean isEnchantLibraryGUI(InventoryHolder holder) {
        return holder instanceof EnchantLibraryGui.MainHolder
                || holder instanceof EnchantLibraryGui.LevelHolder
                || holder instanceof EnchantLibraryGui.AccessHolder;
    }

    // ----- helpers -----

    /** Points are keyed by the full enchant key, e.g. "minecraft:sharpness". */
    private static String enchantKey(Enchantment enchantment) {
        return enchantment.getKey().toString();
    }

    private static NamespacedKey parseKey(String enchantKey) {
        if (enchantKey == null || enchantKey.isBlank()) return null;
        // fromString puts a bare key in the minecraft namespace and returns null for invalid text.
        try {
            return NamespacedKey.fromString(enchantKey.trim().toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Chiseled bookshelves always count. Plain bookshelves count only while the config flag is on
     * (default true), as in the listener.
     */
    private boolean isShelf(Material material) {
        if (material == Material.CHISELED_BOOKSHELF) return true;
        return material == Material.BOOKSHELF
                && plugin.getConfig().getBoolean("enchant_library.allow_bookshelf_and_chiseled_bookshelf", true);
    }

    /** The stored barrel block, or null when the library has no place or its world isn't loaded. */
    private Block barrelOf(EnchantLibraryStorage.LibraryData data) {
        if (data == null || !data.hasLocation()) return null;
        World world = Bukkit.getWorld(data.world);
        return world == null ? null : world.getBlockAt(data.x, data.y, data.z);
    }

    private static boolean sameBlock(Block a, Block b) {
        return a.getX() == b.getX() && a.getY() == b.getY() && a.getZ() == b.getZ()
                && a.getWorld().equals(b.getWorld());
    }

    /** A missing translation falls back to the colored Spanish text, as in the craft listener. */
    private String trOr(String locale, String key, String fallbackColored) {
        String tr = lang.tr(locale, key);
        if (tr == null || tr.contains("<missing:")) return LangService.color(fallbackColored);
        return tr;
    }
}
