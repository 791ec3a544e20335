package Draratec.theosis.enchant;

import Draratec.theosis.DataKeys;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Counts bookshelves on the ring two blocks out from an enchanting table, at the given Y offsets.
 */
public final class EnchantShelfScanner {

    /** Kết quả đếm */
    public static final class Counts {
        /**
         * Includes plain bookshelves and chiseled bookshelves whose tag is missing or not a
         * ShelfType name.
         */
        public int vanilla;   // số bookshelf không tag ở vị trí hợp lệ
        public int quanta;
        public int etherna;
        public int arcana;
    }

    private EnchantShelfScanner() {}

    /**
     * Đếm shelf theo pattern vanilla.
     * @param table   block Enchanting Table (center)
     * @param ringYLevels các Y tương đối cần quét, ví dụ {0,1}; mỗi y được quét 1 lần
     */
    public static Counts countTaggedShelves(Block table, int[] ringYLevels) {
        // A null table or a block that is not an enchanting table gives all-zero counts; a
        // repeated Y offset counts the same shelves twice.
        Counts c = new Counts();
        if (table == null) return c;
        if (table.getType() != Material.ENCHANTING_TABLE) return c;

        World w = table.getWorld();
        int cx = table.getX();
        int cy = table.getY();
        int cz = table.getZ();

        for (int dy : ringYLevels) {
            int y = cy + dy;
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // chỉ biên
                    if (dx == 0 && dz == 0) continue;
                    // Keeps the 16 positions whose larger offset is 2, the outer ring of the 5x5
                    // square.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != 2) continue;
                    // khe giữa
                    Block mid = w.getBlockAt(cx + (dx / 2), y, cz + (dz / 2));
                    // Integer division maps offset 2 to 1 and 1 to 0, so (2,1) checks (1,0) and
                    // corner (2,2) checks (1,1); anything but plain AIR there skips the shelf.
                    if (!isAirLike(mid)) continue;

                    Block shelf = w.getBlockAt(cx + dx, y, cz + dz);
                    if (shelf.getType() != Material.BOOKSHELF && shelf.getType() != Material.CHISELED_BOOKSHELF) {
                        continue;
                    }

                    // Đếm theo vanilla: bookshelf ở vị trí hợp lệ mà không có tag
                    if (!isTaggedShelf(shelf)) c.vanilla++;

                    // Đếm theo tag
                    ShelfType t = getShelfTag(shelf);
                    // A tagged shelf counts only under its own type, never as vanilla.
                    if (t != null) {
                        switch (t) {
                            case QUANTA -> c.quanta++;
                            case ETHERNA -> c.etherna++;
                            case ARCANA -> c.arcana++;
                        }
                    }
                }
            }
        }
        return c;
    }

    /**
     * Trả về map các khối shelf được tag theo pattern.
     */
    public static Map<Block, ShelfType> findTaggedShelves(Block table, int[] ringYLevels) {
        // Same ring and AIR-gap rule as the counting method, but only chiseled bookshelves with a
        // valid tag are kept.
        Map<Block, ShelfType> out = new HashMap<>();
        if (table == null) return out;
        if (table.getType() != Material.ENCHANTING_TABLE) return out;

        World w = table.getWorld();
        int cx = table.getX();
        int cy = table.getY();
        int cz = table.getZ();

        for (int dy : ringYLevels) {
            int y = cy + dy;
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != 2) continue;
                    Block mid = w.getBlockAt(cx + (dx / 2), y, cz + (dz / 2));
                    if (!isAirLike(mid)) continue;

                    Block shelf = w.getBlockAt(cx + dx, y, cz + dz);
                    ShelfType t = getShelfTag(shelf);
                    if (t != null) out.put(shelf, t);
                }
            }
        }
        return out;
    }

    /**
     * - Quét y = 0,1 (pattern ENCH vanilla 2 tầng)
     * - Trả về kết quả đếm shelf
     * - Tham số ignoredDebugFlag không được dùng
     */
    public static Counts scan(Location tableLocation, boolean ignoredDebugFlag) {
        if (tableLocation == null) return new Counts();
        Block table = tableLocation.getBlock();
        // Always scans offsets 0 and 1; the debug flag is not passed on.
        return countTaggedShelves(table, new int[]{0, 1});
    }

    /* ===================== Helpers ===================== */

    private static boolean isAirLike(Block b) {
        // chỉ AIR mới tính là khe trống
        return b.getType() == Material.AIR;
    }

    private static boolean isTaggedShelf(Block b) {
        return getShelfTag(b) != null;
    }

    /** Nếu là Chiseled Bookshelf có tag thì trả về ShelfType, ngược lại null */
    private static ShelfType getShelfTag(Block b) {
        // Only chiseled bookshelves can carry a tag; a value that is not a ShelfType name gives
        // null.
        if (b.getType() != Material.CHISELED_BOOKSHELF) return null;
        BlockState st = b.getState();
        if (st instanceof TileState tile) {
            PersistentDataContainer pdc = tile.getPersistentDataContainer();
            String val = pdc.get(DataKeys.SHELF_TYPE, PersistentDataType.STRING);
            if (val == null) return null;
            try { return ShelfType.valueOf(val); }
            catch (IllegalArgumentException ignored) { return null; }
        }
        return null;
    }
}
