/*
 * Holds the NamespacedKeys under which the plugin stores item, boss, effect, area-miner and
 * backpack data in persistent data containers, along with a few item helpers that read and write
 * those containers. Most keys are static finals built from TheosisPlugin.inst() when the class is
 * first initialized, so that instance must be available before any code touches this class. The
 * eight gem and socket keys are assigned by init instead and stay null until it runs. The socket
 * helper reads SOCKETS and SOCKETS_USED, appends lore lines, and takes their color from the stored
 * PURITY through colorForPurity.
 */
package Draratec.theosis;

import Draratec.theosis.model.Purity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class DataKeys {
    private DataKeys(){}

    // === Core item NBT ===
    public static NamespacedKey RARITY;
    /**
     * Non-final keys in this group are null until init assigns them, so reading one earlier yields
     * null.
     */
    public static NamespacedKey PURITY;
    public static NamespacedKey SOCKETS;
    public static NamespacedKey SOCKETS_USED;
    public static NamespacedKey GEM_ID;
    public static NamespacedKey GEMS_LIST;
    public static NamespacedKey GEM_TYPE;

    /**
     * Built through key, which is declared further down; the forward call is legal because key is
     * a static method, and it needs TheosisPlugin.inst() at class initialization like the other
     * finals.
     */
    public static final NamespacedKey SHELF_TYPE = key("shelf_type");
    public static NamespacedKey GEM_FLAGS;

    // Boss NBT
    public static final NamespacedKey BOSS_FLAG   = new NamespacedKey(TheosisPlugin.inst(), "boss_flag");
    public static final NamespacedKey BOSS_RARITY = new NamespacedKey(TheosisPlugin.inst(), "boss_rarity");
    public static final NamespacedKey BOSS_OWNER  = new NamespacedKey(TheosisPlugin.inst(), "boss_owner");
    public static final NamespacedKey BOSS_TS     = new NamespacedKey(TheosisPlugin.inst(), "boss_ts");

    // ===== Custom effects NBT =====
    public static final NamespacedKey CUSTOM_EFFECTS = new NamespacedKey(TheosisPlugin.inst(), "custom_effects");
    public static final NamespacedKey CUSTOM_EFFECTS_VER = new NamespacedKey(TheosisPlugin.inst(), "custom_effects_ver");
    public static final NamespacedKey EFFECT_ITEM_UUID = new NamespacedKey(TheosisPlugin.inst(), "effect_item_uuid");

    public static final NamespacedKey PLAYER_NW_STACK = new NamespacedKey(TheosisPlugin.inst(), "player_nightwatch_stack");

    // ===== Persistent Effects =====
    public static final NamespacedKey PLAYER_SWIFT_STACK = new NamespacedKey(TheosisPlugin.inst(), "player_swiftstep_stack");
    public static final NamespacedKey PLAYER_STEP_STACK = new NamespacedKey(TheosisPlugin.inst(), "player_stephigh_stack");
    public static final NamespacedKey SOULBOUND_USED = new NamespacedKey(TheosisPlugin.inst(), "soulbound_used");


    // ==== Area Miner ====
    public static final NamespacedKey AREA_MINER_W = new NamespacedKey(TheosisPlugin.inst(), "area_miner_w");
    public static final NamespacedKey AREA_MINER_D = new NamespacedKey(TheosisPlugin.inst(), "area_miner_d");

    // Multiplicador persistente
    public static final NamespacedKey AREA_MINER_MULT = new NamespacedKey(TheosisPlugin.inst(), "area_miner_mult");

    public static NamespacedKey key(String s){ return new NamespacedKey(TheosisPlugin.inst(), s); }
    public static final NamespacedKey BACKPACK_TAG = new NamespacedKey(TheosisPlugin.inst(), "backpack_tag");
    public static final NamespacedKey BACKPACK_ID  = new NamespacedKey(TheosisPlugin.inst(), "backpack_id");
    public static final NamespacedKey BACKPACK_SIZE  = new NamespacedKey(TheosisPlugin.inst(), "backpack_size"  );
    public static final NamespacedKey BACKPACK_DATA = new NamespacedKey(TheosisPlugin.inst(), "backpack_data");
    public static final NamespacedKey RETRO_LOOT_DONE = new NamespacedKey(TheosisPlugin.inst(), "retro_loot_done");
    public static final NamespacedKey BACKPACK_SOULBOUND = new NamespacedKey(TheosisPlugin.inst(), "backpack_soulbound");
    public static final NamespacedKey BACKPACK_AUTOPICK = new NamespacedKey(TheosisPlugin.inst(), "backpack_autopick");




    /**
     * Must run before any code reads the eight non-final keys; calling it again replaces them with
     * keys for the given plugin.
     */
    public static void init(JavaPlugin plugin){
        RARITY = new NamespacedKey(plugin, "rarity");
        PURITY = new NamespacedKey(plugin, "purity");
        SOCKETS = new NamespacedKey(plugin, "sockets");
        SOCKETS_USED = new NamespacedKey(plugin, "sockets_used");
        GEM_ID = new NamespacedKey(plugin, "gem_id");
        // Stored values are found by the string gems_csv, not the field name, so changing the
        // string would stop existing item data from being read.
        GEMS_LIST = new NamespacedKey(plugin, "gems_csv");
        GEM_TYPE = new NamespacedKey(plugin, "gem_type");
        GEM_FLAGS = new NamespacedKey(plugin, "gem_flags");
    }

    private boolean isSocketCandidate(ItemStack it) {
        Material m = it.getType();
        // Matches by enum name suffix, so every material tier of a tool or armor piece passes
        // (DIAMOND_SWORD via _SWORD), while the ranged weapons, trident and shield need explicit
        // checks.
        return m.name().endsWith("_SWORD") || m.name().endsWith("_AXE")
                || m.name().endsWith("_PICKAXE") || m.name().endsWith("_SHOVEL") || m.name().endsWith("_HOE")
                || m.name().endsWith("_HELMET") || m.name().endsWith("_CHESTPLATE")
                || m.name().endsWith("_LEGGINGS") || m.name().endsWith("_BOOTS")
                || m == Material.TRIDENT || m == Material.BOW || m == Material.CROSSBOW
                || m == Material.SHIELD;
    }

    // Añade hasta toAdd sockets vacíos, sin pasar del máximo configurado
    private ItemStack addEmptySockets(TheosisPlugin plugin, ItemStack base, int toAdd, Player viewer) {
        // Works on a clone so the caller's stack stays unchanged; only the returned stack carries
        // the new sockets.
        ItemStack out = base.clone();
        ItemMeta meta = out.getItemMeta();
        if (meta == null) return out;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        int total = pdc.getOrDefault(SOCKETS, PersistentDataType.INTEGER, 0);
        int used = pdc.getOrDefault(SOCKETS_USED, PersistentDataType.INTEGER, 0);


        // añade línea de lore por socket vacío
        List<String> lore = meta.hasLore() ? new ArrayList<>(Objects.requireNonNull(meta.getLore())) : new ArrayList<>();
        String empty = plugin.lang().format(viewer, "socket.empty");
        ChatColor purityColor = colorForPurity(meta);
        // The configured cap is floored at 1. Example: total 4, cap 5, toAdd 3 adds one lore line
        // and stops at total 5; if total already meets the cap, nothing is added.
        int cap = Math.max(1, plugin.gemCfg().maxSocketsTotal);
        for (int i=0;i<toAdd && total<cap;i++){ lore.add(purityColor + empty); total++; }
        // Skipped when there was no lore and nothing was added, so such an item does not get an
        // empty lore list.
        if (!lore.isEmpty()) meta.setLore(lore);


        // pdc belongs to meta, so these writes reach the item only through the setItemMeta call
        // below.
        pdc.set(SOCKETS, PersistentDataType.INTEGER, total);
        pdc.set(SOCKETS_USED, PersistentDataType.INTEGER, Math.max(0, used));
        out.setItemMeta(meta);
        return out;
    }

    private ChatColor colorForPurity(ItemMeta meta) {
        String pu = meta.getPersistentDataContainer().get(PURITY, PersistentDataType.STRING);
        // A missing purity, or a name that Purity.valueOf rejects, falls back to gray.
        try { Purity p = pu==null?null:Purity.valueOf(pu); return p==null?ChatColor.GRAY:p.color; } catch (Exception e){ return ChatColor.GRAY; }
    }

    private void setAreaMinerPDC(ItemStack it, String mult) {
        ItemMeta meta = it.getItemMeta();
        if (meta == null) return;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Writes only when absent, so the first multiplier stored on an item sticks; the meta is
        // reapplied only when a write happened.
        if (!pdc.has(DataKeys.AREA_MINER_MULT, PersistentDataType.STRING)) {
            pdc.set(DataKeys.AREA_MINER_MULT, PersistentDataType.STRING, mult);
            it.setItemMeta(meta);
        }
    }

    private String getAreaMinerPDC(ItemStack it) {
        ItemMeta meta = it.getItemMeta();
        // Returns null both for items without meta and for items that never got a multiplier.
        if (meta == null) return null;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        return pdc.get(DataKeys.AREA_MINER_MULT, PersistentDataType.STRING);
    }




}
