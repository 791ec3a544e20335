/*
 * Replaces the enchanting table's offers and results when enough specially marked bookshelves
 * surround the table. Each time a player prepares or performs an enchant, the code scans the 5x5
 * shelf ring and counts three shelf kinds. A shelf's kind comes from a stored tag or from the head
 * placed on top of it, and the counts are turned into a level cap of 5, 6, 8 or 10 using
 * configured thresholds. Above cap 5, onPrepare writes three custom offers and stores their level
 * ranges per player. onEnchant reads that stored row back, so prepare must come before enchant,
 * and close or quit events discard the row.
 */
package Draratec.theosis.enchant;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.enchantments.EnchantmentOffer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Registered as a Bukkit listener; all enchant-table behaviour is skipped unless the config flag
 * enchant_table.enabled is true.
 */
public class EnchantTableListenerV2 implements Listener {

    private final TheosisPlugin plugin;
    /**
     * The plugin supplies the config for every lookup and the logger used by capFromCounts.
     */
    public EnchantTableListenerV2(TheosisPlugin plugin){ this.plugin = plugin; }

    /* -------------------- Enchant sets -------------------- */
    private static final Enchantment DENSITY = Enchantment.getByKey(NamespacedKey.minecraft("density"));
    /**
     * getByKey returns null when the server has no enchantment under that key, so either constant
     * can be null here.
     */
    private static final Enchantment BREACH  = Enchantment.getByKey(NamespacedKey.minecraft("breach"));

    /**
     * Builds a mutable HashSet and drops null entries, so a missing DENSITY or BREACH shrinks
     * MACE_SET instead of putting null in it.
     */
    private static Set<Enchantment> setOf(Enchantment... all){
        Set<Enchantment> s = new HashSet<>();
        for (Enchantment e : all) if (e != null) s.add(e);
        return s;
    }

    /**
     * Each per-item set below lists the enchantments the custom table may offer or add for that
     * item family; poolFor, validFor and getValidEnchantmentsFor all map item types onto these
     * same sets.
     */
    private static final Set<Enchantment> MELEE_SET = setOf(
            Enchantment.SHARPNESS, Enchantment.SMITE, Enchantment.BANE_OF_ARTHROPODS,
            Enchantment.SWEEPING_EDGE, Enchantment.KNOCKBACK, Enchantment.FIRE_ASPECT,
            Enchantment.LOOTING, Enchantment.UNBREAKING, Enchantment.MENDING
    );
    private static final Set<Enchantment> TOOL_SET = setOf(
            Enchantment.EFFICIENCY, Enchantment.SILK_TOUCH, Enchantment.FORTUNE, Enchantment.UNBREAKING, Enchantment.MENDING
    );
    private static final Set<Enchantment> MACE_SET = setOf(
            DENSITY, BREACH, Enchantment.UNBREAKING, Enchantment.MENDING
    );
    private static final Set<Enchantment> BOW_SET = setOf(
            Enchantment.POWER, Enchantment.PUNCH, Enchantment.FLAME, Enchantment.INFINITY,
            Enchantment.UNBREAKING, Enchantment.MENDING
    );
    private static final Set<Enchantment> CROSSBOW_SET = setOf(
            Enchantment.QUICK_CHARGE, Enchantment.MULTISHOT, Enchantment.PIERCING,
            Enchantment.UNBREAKING, Enchantment.MENDING
    );
    private static final Set<Enchantment> TRIDENT_SET = setOf(
            Enchantment.LOYALTY, Enchantment.IMPALING, Enchantment.CHANNELING, Enchantment.RIPTIDE,
            Enchantment.UNBREAKING, Enchantment.MENDING
    );
    private static final Set<Enchantment> SHIELD_SET = setOf(
            Enchantment.UNBREAKING, Enchantment.MENDING
    );
    private static final Set<Enchantment> HELMET_SET = setOf(
            Enchantment.PROTECTION, Enchantment.BLAST_PROTECTION, Enchantment.FIRE_PROTECTION, Enchantment.PROJECTILE_PROTECTION,
            Enchantment.THORNS, Enchantment.UNBREAKING, Enchantment.MENDING, Enchantment.RESPIRATION, Enchantment.AQUA_AFFINITY
    );
    private static final Set<Enchantment> CHESTPLATE_SET = setOf(
            Enchantment.PROTECTION, Enchantment.BLAST_PROTECTION, Enchantment.FIRE_PROTECTION, Enchantment.PROJECTILE_PROTECTION,
            Enchantment.THORNS, Enchantment.UNBREAKING, Enchantment.MENDING
    );
    private static final Set<Enchantment> LEGGINGS_SET = setOf(
            Enchantment.PROTECTION, Enchantment.BLAST_PROTECTION, Enchantment.FIRE_PROTECTION, Enchantment.PROJECTILE_PROTECTION,
            Enchantment.THORNS, Enchantment.UNBREAKING, Enchantment.MENDING
    );
    private static final Set<Enchantment> BOOTS_SET = setOf(
            Enchantment.PROTECTION, Enchantment.BLAST_PROTECTION, Enchantment.FIRE_PROTECTION, Enchantment.PROJECTILE_PROTECTION,
            Enchantment.THORNS, Enchantment.UNBREAKING, Enchantment.MENDING,
            Enchantment.DEPTH_STRIDER, Enchantment.FROST_WALKER, Enchantment.FEATHER_FALLING, Enchantment.SOUL_SPEED
    );

    /**
     * The union of every item set, with duplicates such as UNBREAKING and MENDING kept once, is
     * the pool used for books.
     */
    private static final Set<Enchantment> BOOK_SET =
            Stream.of(
                    MELEE_SET, TOOL_SET, MACE_SET, BOW_SET, CROSSBOW_SET, TRIDENT_SET, SHIELD_SET,
                    HELMET_SET, CHESTPLATE_SET, LEGGINGS_SET, BOOTS_SET
            ).flatMap(Collection::stream).collect(Collectors.toSet());

    /**
     * Classifies by Material name suffix or exact type, checked top to bottom, and returns the
     * shared static set itself for every family except axes. Axes get a fresh union of the melee
     * and tool sets, and null, air or unmatched items get an empty set.
     */
    public static Set<Enchantment> getValidEnchantmentsFor(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return Collections.emptySet();
        Material type = item.getType();
        String name = type.name();

        if (name.endsWith("_SWORD"))   return MELEE_SET;
        if (name.endsWith("_AXE"))     return Stream.concat(MELEE_SET.stream(), TOOL_SET.stream()).collect(Collectors.toSet());
        if (name.endsWith("_PICKAXE") || name.endsWith("_SHOVEL") || name.endsWith("_HOE")) return TOOL_SET;

        if (type == Material.MACE)     return MACE_SET;
        if (type == Material.BOW)      return BOW_SET;
        if (type == Material.CROSSBOW) return CROSSBOW_SET;
        if (type == Material.TRIDENT)  return TRIDENT_SET;
        if (type == Material.SHIELD)   return SHIELD_SET;

        if (name.endsWith("_HELMET"))      return HELMET_SET;
        if (name.endsWith("_CHESTPLATE"))  return CHESTPLATE_SET;
        if (name.endsWith("_LEGGINGS"))    return LEGGINGS_SET;
        if (name.endsWith("_BOOTS"))       return BOOTS_SET;

        if (type == Material.BOOK || type == Material.ENCHANTED_BOOK) return BOOK_SET;
        return Collections.emptySet();
    }

    /* -------------------- Preview store -------------------- */
    private static final class Preview {
        /**
         * Holds one offer row: the enchantment shown, the level range it was rolled from, already
         * clamped to the cap, and the XP level cost that resolveButton matches against.
         */
        final Enchantment ench; final int min; final int max; final int cost;
        /**
         * Level bounds are stored instead of the shown level because onEnchant rolls the level
         * again.
         */
        Preview(Enchantment e, int mi, int ma, int c){ ench=e; min=mi; max=ma; cost=c; }
    }
    /**
     * Keyed by the enchanting player's UUID, and each value is a three-slot array in button order.
     * onPrepare writes it, onEnchant reads it, and it is removed when the cap falls to 5 or below,
     * when the table closes, or when the player quits.
     */
    private final Map<UUID, Preview[]> previews = new ConcurrentHashMap<>();

    /* -------------------- Scanner & cap logic -------------------- */
    private static final class Counts { int quanta, etherna, arcana; }

    /**
     * Produces the 16 offsets of the 5x5 ring two blocks out at y=0: the eight points at distance
     * 2 straight or diagonal, plus two more beside each diagonal corner. For dx=1, dz=-1 it adds
     * (2,0,-2), (2,0,-1) and (1,0,-2). The initial capacity of 28 is only a size hint.
     */
    private static List<int[]> vanillaShelfOffsets() {
        List<int[]> offs = new ArrayList<>(28);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                offs.add(new int[]{ dx * 2, 0, dz * 2 });
                if (dx != 0 && dz != 0) {
                    offs.add(new int[]{ dx * 2, 0, dz });
                    offs.add(new int[]{ dx,     0, dz * 2 });
                }
            }
        }
        return offs;
    }

    private boolean isAir(Block b){ return b.getType().isAir(); }

    /**
     * A shelf qualifies if it is a chiseled bookshelf carrying a non-empty SHELF_TYPE tag, or any
     * bookshelf or chiseled bookshelf with one of six skull or head blocks directly above it.
     */
    private boolean isSpecialShelf(Block b) {
        Material t = b.getType();

        if (t == Material.CHISELED_BOOKSHELF) {
            BlockState st = b.getState();
            if (st instanceof TileState ts) {
                String kind = ts.getPersistentDataContainer().get(DataKeys.SHELF_TYPE, PersistentDataType.STRING);
                if (kind != null && !kind.isEmpty()) return true;
            }
        }

        if (t == Material.BOOKSHELF || t == Material.CHISELED_BOOKSHELF) {
            Material head = b.getRelative(BlockFace.UP).getType();
            return head == Material.CREEPER_HEAD
                    || head == Material.ZOMBIE_HEAD
                    || head == Material.SKELETON_SKULL
                    || head == Material.PIGLIN_HEAD
                    || head == Material.WITHER_SKELETON_SKULL
                    || head == Material.DRAGON_HEAD;
        }
        return false;
    }

    /**
     * The stored tag wins when it is exactly QUANTA, ETHERNA or ARCANA. Otherwise the head above
     * decides, with two head kinds per category, and a tag with some other value plus no listed
     * head adds nothing.
     */
    private void addCountByType(Counts c, Block shelf) {
        if (shelf.getType() == Material.CHISELED_BOOKSHELF) {
            BlockState st = shelf.getState();
            if (st instanceof TileState ts) {
                String kind = ts.getPersistentDataContainer().get(DataKeys.SHELF_TYPE, PersistentDataType.STRING);
                if ("QUANTA".equals(kind)) { c.quanta++; return; }
                if ("ETHERNA".equals(kind)) { c.etherna++; return; }
                if ("ARCANA".equals(kind))  { c.arcana++; return; }
            }
        }
        Material head = shelf.getRelative(BlockFace.UP).getType();
        if (head == Material.CREEPER_HEAD || head == Material.ZOMBIE_HEAD) { c.quanta++; return; }
        if (head == Material.SKELETON_SKULL || head == Material.PIGLIN_HEAD) { c.etherna++; return; }
        if (head == Material.WITHER_SKELETON_SKULL || head == Material.DRAGON_HEAD) { c.arcana++; return; }
    }

    /**
     * Returns fresh counts for each call, reading blocks live from the world, so the result
     * reflects the shelves as they stand at prepare time and again at enchant time.
     */
    private Counts scanAround(Location tableLoc) {
        World w = tableLoc.getWorld();
        int baseX = tableLoc.getBlockX(), baseY = tableLoc.getBlockY(), baseZ = tableLoc.getBlockZ();
        Counts c = new Counts();

        // Y offsets come from config, and an empty or missing list falls back to the table's own
        // layer and the one above it.
        int[] dyLevels = plugin.getConfig().getIntegerList("enchant_table.scan.check_y_levels").isEmpty()
                ? new int[]{0, 1}
                : plugin.getConfig().getIntegerList("enchant_table.scan.check_y_levels").stream().mapToInt(i->i).toArray();

        List<int[]> offs = vanillaShelfOffsets();
        for (int dy : dyLevels) {
            for (int[] o : offs) {
                int sx = baseX + o[0], sy = baseY + dy, sz = baseZ + o[2];
                // The in-between block sits one step toward the table on each axis, using the sign
                // of the offset. For the ring point (2,0,-1) it is (1,0,-1). It is checked at the
                // same height as the shelf.
                int mx = baseX + Integer.signum(o[0]);
                int mz = baseZ + Integer.signum(o[2]);
                Block mid = w.getBlockAt(mx, sy, mz);
                // A shelf whose path to the table is not air is ignored, much like vanilla's rule
                // about blocked bookshelves.
                if (!isAir(mid)) continue;
                Block shelf = w.getBlockAt(sx, sy, sz);
                if (!isSpecialShelf(shelf)) continue;
                addCountByType(c, shelf);
            }
        }
        return c;
    }

    /**
     * Logs the three counts at info level on every call. It returns 5 when no categorised shelf is
     * found or no thresholds section exists.
     */
    private int capFromCounts(Counts c){
        plugin.getLogger().info("Enchant counts -> Q=" + c.quanta + " E=" + c.etherna + " A=" + c.arcana);
        if (c.quanta<=0 && c.etherna<=0 && c.arcana<=0) return 5; // default 5 with zero shelves
        ConfigurationSection th = plugin.getConfig().getConfigurationSection("enchant_table.thresholds");
        if (th==null) return 5;

        // All three tiers are tested independently and the highest match wins. A met l10 combo
        // yields 10 even when l6 and l8 are not met.
        boolean l6  = fulfillsAnyCombo(th, "l6",  c);
        boolean l8  = fulfillsAnyCombo(th, "l8",  c);
        boolean l10 = fulfillsAnyCombo(th, "l10", c);

        if (l10) return 10;
        if (l8)  return 8;
        if (l6)  return 6;
        return 5;
    }

    /**
     * Accepts two config shapes. One is a list of maps, where any single map whose three minimums
     * are all met passes. The other is one section holding the three minimums. Missing keys mean
     * 0. For Q=3 E=1 A=0, the combo {quanta:3, etherna:2} fails and {quanta:2} passes.
     */
    private boolean fulfillsAnyCombo(ConfigurationSection th, String levelKey, Counts c){
        List<Map<?,?>> combos = th.getMapList(levelKey);
        // When the list form exists, its result is final and the section form is never consulted.
        if (combos != null && !combos.isEmpty()){
            for (Map<?,?> raw : combos){
                int rq = getInt(raw,"quanta"), re = getInt(raw,"etherna"), ra = getInt(raw,"arcana");
                if (c.quanta >= rq && c.etherna >= re && c.arcana >= ra) return true;
            }
            return false;
        }
        ConfigurationSection sec = th.getConfigurationSection(levelKey);
        if (sec == null) return false;
        int rq = sec.getInt("quanta", 0);
        int re = sec.getInt("etherna", 0);
        int ra = sec.getInt("arcana", 0);
        return c.quanta >= rq && c.etherna >= re && c.arcana >= ra;
    }
    /**
     * Accepts numbers or numeric strings; null, unparsable or other value types count as a
     * requirement of 0.
     */
    private int getInt(Map<?,?> raw, String key){
        Object v = raw.get(key); if (v == null) return 0;
        if (v instanceof Number n) return n.intValue();
        if (v instanceof String s){ try { return Integer.parseInt(s); } catch (NumberFormatException ignored) {} }
        return 0;
    }

    /* -------------------- Events -------------------- */
    @EventHandler
    public void onPrepare(PrepareItemEnchantEvent e){
        // Each prepare re-scans and recomputes the cap. At cap 5 or below, the vanilla offers are
        // left as they are and any stale preview row is dropped.
        if (!plugin.getConfig().getBoolean("enchant_table.enabled")) return;

        Counts counts = scanAround(e.getEnchantBlock().getLocation());
        int cap = capFromCounts(counts);

        if (cap <= 5) { previews.remove(e.getEnchanter().getUniqueId()); return; }

        // Each configured slot map can give min, max and cost, with defaults 5, 7 and 40. Slots
        // beyond the third are ignored.
        List<Map<?,?>> slots = plugin.getConfig().getMapList("enchant_table.slots");
        EnchantmentOffer[] offers = e.getOffers();
        Material type = e.getItem().getType();

        // All three vanilla offers are cleared first, so any button that no slot fills shows no
        // offer.
        offers[2] = null; offers[1] = null; offers[0] = null;

        Preview[] pv = new Preview[3];
        int idx = 0;
        for (Map<?,?> slot : slots){
            if (idx >= 3) break;
            int min = readInt(slot,"min",5);
            int max = readInt(slot,"max",7);
            int cost= readInt(slot,"cost",40);

            // The slot's top level is clamped to the cap. A slot with min 7, max 10 and cap 6 has
            // effectiveMax 6 below min and is skipped.
            int effectiveMax = Math.min(max, cap);
            if (effectiveMax < min) continue;

            // The enchantment is drawn at random from the item's pool for each slot, so two slots
            // can show the same enchantment. An item with an empty pool leaves every offer null.
            Enchantment ench = pickValidEnchantmentFor(type);
            if (ench == null) continue;

            int shownLvl = pickLevelBetween(min, effectiveMax);
            offers[idx] = new EnchantmentOffer(ench, shownLvl, cost);
            pv[idx] = new Preview(ench, min, effectiveMax, cost);
            // idx moves forward only when a slot succeeds, so a skipped slot lets later slots move
            // up into its button.
            idx++;
        }

        // The row is stored even when every entry is null. onEnchant then finds no usable slot and
        // leaves the vanilla result alone.
        previews.put(e.getEnchanter().getUniqueId(), pv);
    }

    @EventHandler
    public void onEnchant(EnchantItemEvent e){
        if (!plugin.getConfig().getBoolean("enchant_table.enabled")) return;

        // The cap is computed again at enchant time. If shelves were changed since preparing and
        // the cap is now 5 or below, the vanilla result is kept.
        Counts counts = scanAround(e.getEnchantBlock().getLocation());
        int cap = capFromCounts(counts);
        if (cap <= 5) return;

        // Without a stored row for this player, for example after the preview was removed, nothing
        // is overridden.
        Preview[] pv = previews.getOrDefault(e.getEnchanter().getUniqueId(), null);
        if (pv == null) return;

        int btn = resolveButton(e, pv);
        if (btn < 0 || btn >= pv.length || pv[btn]==null) return;

        // primary pick from preview row
        Preview chosen = pv[btn];

        ItemStack baseItem = e.getItem();
        Material type = baseItem.getType();
        boolean isBook = (type==Material.BOOK || type==Material.ENCHANTED_BOOK);

        Map<Enchantment, Integer> finalEnchants = new LinkedHashMap<>();

        // 1) guarantee the previewed primary for the chosen button (level re-rolled within the preview range)
        int primaryLvl = pickLevelBetween(chosen.min, chosen.max);
        finalEnchants.put(chosen.ench, primaryLvl);

        // 2) optionally add extras
        List<Enchantment> pool = poolFor(type);
        pool.remove(chosen.ench);
        Collections.shuffle(pool, ThreadLocalRandom.current());

        int extras;
        if (pool.isEmpty()) {
            extras = 0;
        } else if (isBook) {
            // Books: between 1 and 3 extras (cap by pool size)
            int available = pool.size();
            int maxExtras = Math.min(3, available);
            // For books, at least one extra is added when the pool allows. With a pool of 2,
            // maxExtras is 2, minExtras is 1, and nextInt(1, 3) yields 1 or 2.
            int minExtras = Math.min(1, maxExtras);
            extras = (maxExtras > 0) ? ThreadLocalRandom.current().nextInt(minExtras, maxExtras + 1) : 0;
        } else {
            // Non-books: between 0 and 3 extras (cap by pool size)
            int available = pool.size();
            int maxExtras = Math.min(3, available);
            // Non-books may get zero extras. With a pool of 5, nextInt(0, 4) yields 0 to 3.
            extras = (maxExtras > 0) ? ThreadLocalRandom.current().nextInt(0, maxExtras + 1) : 0;
        }

        // Candidates are taken in shuffled order until the extras count is used up. Skipped
        // candidates do not use up the count, so fewer extras may be added when the pool runs out.
        for (Enchantment cand : pool) {
            if (extras <= 0) break;
            if (!validFor(type, cand)) continue;
            // Books keep conflicting enchantments. Items check conflicts against the primary and
            // every extra already chosen.
            if (!isBook && finalEnchants.keySet().stream().anyMatch(cand::conflictsWith)) continue;
            // Extra levels are drawn from the primary slot's range, not from each enchantment's
            // own maximum.
            int extraLvl = pickLevelBetween(chosen.min, chosen.max);
            finalEnchants.put(cand, extraLvl);
            extras--;
        }

        // 3) rewrite the result map to ensure EXACT enchants we computed
        e.getEnchantsToAdd().clear();
        for (var entry : finalEnchants.entrySet()) {
            e.getEnchantsToAdd().put(entry.getKey(), entry.getValue());
        }
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent e){
        ItemStack inHand = e.getItemInHand();
        // Only chiseled bookshelf items whose meta carries a SHELF_TYPE string pass their kind to
        // the placed block; other placements are ignored.
        if (inHand == null || inHand.getType()!=Material.CHISELED_BOOKSHELF) return;
        String type = (inHand.getItemMeta()==null) ? null :
                inHand.getItemMeta().getPersistentDataContainer().get(DataKeys.SHELF_TYPE, PersistentDataType.STRING);
        if (type == null) return;

        BlockState st = e.getBlockPlaced().getState();
        if (st instanceof TileState ts) {
            ts.getPersistentDataContainer().set(DataKeys.SHELF_TYPE, PersistentDataType.STRING, type);
            // Forces the tile state write without applying physics, so the tag persists on the
            // block for later scans.
            ts.update(true, false);
        }
    }
    @EventHandler
    public void onBreak(BlockBreakEvent e){
        // Clears the SHELF_TYPE tag from any broken block that has a tile state, whether or not it
        // was ever tagged.
        BlockState st = e.getBlock().getState();
        if (st instanceof TileState ts) {
            ts.getPersistentDataContainer().remove(DataKeys.SHELF_TYPE);
            ts.update(true, false);
        }
    }
    @EventHandler
    public void onClose(InventoryCloseEvent e){
        // Only closing an enchanting inventory discards the row, and only for Player viewers.
        if (e.getInventory().getType()!= InventoryType.ENCHANTING) return;
        if (e.getPlayer() instanceof Player p){ previews.remove(p.getUniqueId()); }
    }
    @EventHandler
    public void onQuit(PlayerQuitEvent e){ previews.remove(e.getPlayer().getUniqueId()); }

    /* -------------------- helpers -------------------- */
    private static int readInt(Map<?,?> m, String key, int def){
        Object v = m.get(key);
        if (v instanceof Number n) return n.intValue();
        if (v instanceof String s) { try { return Integer.parseInt(s); } catch (NumberFormatException ignored) {} }
        return def;
    }
    /**
     * Uses the same type-to-set mapping as getValidEnchantmentsFor, except books are checked
     * first. It always returns a new mutable list, which is empty for unmatched types.
     */
    private List<Enchantment> poolFor(Material m){
        List<Enchantment> pool = new ArrayList<>();
        String n = m.name();
        if (m==Material.BOOK || m==Material.ENCHANTED_BOOK) pool.addAll(BOOK_SET);
        else if (n.endsWith("_SWORD")) pool.addAll(MELEE_SET);
        else if (n.endsWith("_AXE")) { pool.addAll(MELEE_SET); pool.addAll(TOOL_SET); }
        else if (n.endsWith("_PICKAXE")||n.endsWith("_SHOVEL")||n.endsWith("_HOE")) pool.addAll(TOOL_SET);
        else if (m==Material.MACE) pool.addAll(MACE_SET);
        else if (m==Material.BOW) pool.addAll(BOW_SET);
        else if (m==Material.CROSSBOW) pool.addAll(CROSSBOW_SET);
        else if (m==Material.TRIDENT) pool.addAll(TRIDENT_SET);
        else if (m==Material.SHIELD) pool.addAll(SHIELD_SET);
        else if (n.endsWith("_HELMET")) pool.addAll(HELMET_SET);
        else if (n.endsWith("_CHESTPLATE")) pool.addAll(CHESTPLATE_SET);
        else if (n.endsWith("_LEGGINGS")) pool.addAll(LEGGINGS_SET);
        else if (n.endsWith("_BOOTS")) pool.addAll(BOOTS_SET);
        return pool;
    }
    /**
     * Picks uniformly from the item's pool, duplicates excluded since each source set holds each
     * enchantment once; returns null when the item has no pool.
     */
    private Enchantment pickValidEnchantmentFor(Material m){
        List<Enchantment> pool = poolFor(m);
        if (pool.isEmpty()) return null;
        return pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
    }
    /**
     * nextInt's upper bound is exclusive, hence max + 1. An inverted range returns min instead of
     * throwing.
     */
    private int pickLevelBetween(int min, int max) {
        if (max < min) return min;
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }
    /**
     * Membership test against the same per-type sets that poolFor draws from.
     */
    private boolean validFor(Material type, Enchantment ench){
        if (type==Material.BOOK || type==Material.ENCHANTED_BOOK) return BOOK_SET.contains(ench);
        String n=type.name();
        if (n.endsWith("_SWORD")) return MELEE_SET.contains(ench);
        if (n.endsWith("_AXE")) return (MELEE_SET.contains(ench) || TOOL_SET.contains(ench));
        if (n.endsWith("_PICKAXE")||n.endsWith("_SHOVEL")||n.endsWith("_HOE")) return TOOL_SET.contains(ench);
        if (type==Material.MACE) return MACE_SET.contains(ench);
        if (type==Material.BOW) return BOW_SET.contains(ench);
        if (type==Material.CROSSBOW) return CROSSBOW_SET.contains(ench);
        if (type==Material.TRIDENT) return TRIDENT_SET.contains(ench);
        if (type==Material.SHIELD) return SHIELD_SET.contains(ench);
        if (n.endsWith("_HELMET")) return HELMET_SET.contains(ench);
        if (n.endsWith("_CHESTPLATE")) return CHESTPLATE_SET.contains(ench);
        if (n.endsWith("_LEGGINGS")) return LEGGINGS_SET.contains(ench);
        if (n.endsWith("_BOOTS")) return BOOTS_SET.contains(ench);
        return false;
    }
    /**
     * Uses whichButton through reflection, and any failure is caught. Otherwise it matches the
     * event's level cost to a preview cost. The first equal cost wins, so slots sharing a cost
     * resolve to the topmost. The last resort is button 2.
     */
    private int resolveButton(EnchantItemEvent e, Preview[] pv) {
        try {
            // The method is looked up by name on the runtime event class. A missing method or an
            // invoke failure drops to the cost-matching fallback.
            Method m = e.getClass().getMethod("whichButton");
            Object idx = m.invoke(e);
            // The reflected index is returned unchecked, and onEnchant rejects values outside the
            // preview array.
            if (idx instanceof Integer i) return i;
        } catch (Throwable ignored) {}
        int cost = e.getExpLevelCost();
        for (int i = 0; i < pv.length; i++) if (pv[i] != null && pv[i].cost == cost) return i;
        return 2; // fallback bottom
    }


    /**
     * Computes a cap from fixed config paths, each threshold defaulting to 3. Counts come from
     * EnchantShelfScanner, and y offsets default to {0, 1} as in scanAround.
     */
    private int computeCapFromScanner(Block table, TheosisPlugin plugin) {
        List<Integer> yList = plugin.getConfig().getIntegerList("enchant_table.scan.check_y_levels");
        int[] ys = yList == null || yList.isEmpty() ? new int[]{0,1} : yList.stream().mapToInt(Integer::intValue).toArray();

        EnchantShelfScanner.Counts c = EnchantShelfScanner.countTaggedShelves(table, ys);

        int needL6Q  = plugin.getConfig().getInt("enchant_table.thresholds.l6.quanta", 3);
        int needL8Q  = plugin.getConfig().getInt("enchant_table.thresholds.l8.quanta", 3);
        int needL8E  = plugin.getConfig().getInt("enchant_table.thresholds.l8.etherna", 3);
        int needL10Q = plugin.getConfig().getInt("enchant_table.thresholds.l10.quanta", 3);
        int needL10E = plugin.getConfig().getInt("enchant_table.thresholds.l10.etherna", 3);
        int needL10A = plugin.getConfig().getInt("enchant_table.thresholds.l10.arcana", 3);

        // Each tier raises the cap through Math.max, so tiers are independent. With defaults and
        // counts Q=3 E=3 A=2, l6 and l8 are met, l10 is not, and the result is 8.
        int cap = 5;
        if (c.quanta >= needL6Q) cap = Math.max(cap, 6);
        if (c.quanta >= needL8Q && c.etherna >= needL8E) cap = Math.max(cap, 8);
        if (c.quanta >= needL10Q && c.etherna >= needL10E && c.arcana >= needL10A) cap = Math.max(cap, 10);
        return cap;
    }
}
