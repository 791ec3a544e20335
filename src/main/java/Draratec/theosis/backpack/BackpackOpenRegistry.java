/*
 * Opens a chest-style inventory holding a backpack's stored contents and keeps one session per
 * open view in a map. The map key is built from the top inventory's hash and the title's hash.
 * When that view closes, its slots are written back into the same backpack ItemStack that was
 * passed in at open time. While such a view is open, clicks and drags that would place a backpack
 * anywhere in it are cancelled and the player is told why. init must run once before any static
 * method is used, because get() returns null until then.
 */
package Draratec.theosis.backpack;

import Draratec.theosis.model.Rarity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class BackpackOpenRegistry implements Listener {

    private static BackpackOpenRegistry INSTANCE;
    private final Plugin plugin;
    private final BackpackUtils utils;

    /**
     * Only the first call creates and registers the instance; later calls ignore their arguments
     * and return the existing one.
     */
    public static BackpackOpenRegistry init(Plugin plugin, BackpackUtils utils) {
        if (INSTANCE == null) {
            INSTANCE = new BackpackOpenRegistry(plugin, utils);
            Bukkit.getPluginManager().registerEvents(INSTANCE, plugin);
        }
        return INSTANCE;
    }


    public static BackpackOpenRegistry get() { return INSTANCE; }

    private static final class Session {
        final UUID playerId;
        /**
         * This is the live stack reference from the player's hand, not a copy, so saving on close
         * changes the item the player holds.
         */
        final ItemStack backpack;
        final Inventory inv;
        Session(UUID playerId, ItemStack backpack, Inventory inv) {
            this.playerId = playerId; this.backpack = backpack; this.inv = inv;
        }
    }

    /**
     * Entries are added when a GUI opens and removed only when the matching view closes.
     */
    private final Map<String, Session> open = new HashMap<>();

    private BackpackOpenRegistry(Plugin plugin, BackpackUtils utils) {
        this.plugin = plugin;
        this.utils  = utils;
    }

    // Llamado desde BackpackListener al derecho con el Bundle (etiquetado)
    public static void openBackpackGui(Player p, ItemStack backpack) {
        // This throws a NullPointerException if init has not run.
        BackpackOpenRegistry reg = get();
        reg.openGui(p, backpack);
    }

    private void openGui(Player p, ItemStack backpack) {
        if (backpack == null || !utils.isBackpack(backpack)) return;

        // The size comes from the stored value, or from the rarity when that is missing, and goes
        // straight to createInventory, which for chest inventories expects a multiple of 9.
        final int size = utils.getBackpackSize(backpack);
        final Rarity r = utils.getBackpackRarity(backpack);
        final String title = switch (r) {
            case RARE   -> "§bBackpack (9/18)";
            case EPIC   -> "§dBackpack (18)";
            case MYTHIC -> "§6Backpack (27)";
            default -> "§7Backpack";
        };

        Inventory inv = Bukkit.createInventory(null, size, title);

        // cargar contenido desde el PDC
        List<ItemStack> contents = utils.loadContents(backpack);
        // Taking the minimum means a list longer than the GUI is cut off and a shorter one leaves
        // the remaining slots empty; with size 18 and 20 stored entries, only indices 0 to 17
        // load.
        for (int i = 0; i < Math.min(size, contents.size()); i++) {
            inv.setItem(i, contents.get(i));
        }

        p.openInventory(inv);

        // registrar sesión para guardar al cerrar
        String id = viewId(p.getOpenInventory());
        open.put(id, new Session(p.getUniqueId(), backpack, inv));
    }

    // Métodos que pueda usar otro código
    public static boolean isBackpackView(InventoryView view) {
        return get().open.containsKey(viewId(view));
    }

    public static ItemStack getBackpackItem(InventoryView view) {
        Session s = get().open.get(viewId(view));
        return s == null ? null : s.backpack;
    }
    public static BackpackUtils getUtils() {
        return get().utils;
    }

    /**
     * Any view whose top inventory hash and title hash match produces the same key.
     */
    private static String viewId(InventoryView v) {
        // Identificador simple de la vista: hash del inventario superior + título
        return v.getTopInventory().hashCode() + ":" + v.getTitle().hashCode();
    }

    @EventHandler(ignoreCancelled = true)
    public void onClose(InventoryCloseEvent e) {
        String id = viewId(e.getView());
        // Removing the session before saving means each close is handled at most once for a
        // session.
        Session s = open.remove(id);
        if (s == null) return;

        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < s.inv.getSize(); i++) {
            ItemStack it = s.inv.getItem(i);
            // Empty and AIR slots are stored as null and real stacks are cloned, so the saved list
            // keeps one entry per GUI slot.
            items.add(it == null || it.getType() == Material.AIR ? null : it.clone());
        }
        utils.saveContents(s.backpack, items);    // persiste
        utils.refreshLorePreview(s.backpack);
    }

    /** Evitar meter una backpack dentro de otra mientras está abierta en su GUI. */
    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (!isBackpackView(e.getView())) return;

        ItemStack cursor = e.getCursor();
        ItemStack current = e.getCurrentItem();
        // The swapped stack covers keyboard moves: the off-hand item for the swap key, the chosen
        // hotbar slot for number keys, and null otherwise, since getHotbarButton is -1 then.
        ItemStack swapped = e.getClick() == ClickType.SWAP_OFFHAND
                ? e.getWhoClicked().getInventory().getItemInOffHand()
                : e.getHotbarButton() >= 0 ? e.getWhoClicked().getInventory().getItem(e.getHotbarButton()) : null;
        // The check applies to every click in the view, including ones in the player's own
        // inventory half, so any move involving a backpack is cancelled while a backpack GUI is
        // open.
        if ((cursor != null && utils.isBackpack(cursor)) || (current != null && utils.isBackpack(current))
                || (swapped != null && utils.isBackpack(swapped))) {
            e.setCancelled(true);
            if (e.getWhoClicked() instanceof Player p) {
                p.sendMessage("§cNo puedes guardar una mochila dentro de otra.");
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrag(InventoryDragEvent e) {
        if (!isBackpackView(e.getView())) return;
        // getNewItems maps each affected slot to the stack it would receive, so one backpack in
        // any target slot cancels the whole drag.
        for (ItemStack it : e.getNewItems().values()) {
            if (utils.isBackpack(it)) {
                e.setCancelled(true);
                if (e.getWhoClicked() instanceof Player p) {
                    p.sendMessage("§cNo puedes guardar una mochila dentro de otra.");
                }
                return;
            }
        }
    }
}
