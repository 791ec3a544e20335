/*
 * Watches inventory open, click and drag events and, when an item that looks like it carries this
 * plugin's data is involved, schedules a single inventory resend for that player. Items are
 * detected heuristically from the keys in their persistent data container. Creative-mode inventory
 * views are ignored throughout. The queued set allows at most one pending resend per player: an id
 * is added before scheduling and removed in the task's finally block. All handlers run at MONITOR
 * and skip cancelled events, so they react to the final outcome without changing it.
 */
package draratec.theosis.modules.loot;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public final class TheosisInventorySyncListener implements Listener {

    private final TheosisPlugin plugin;
    /**
     * This is a concurrent set because entries are added from event handlers and removed inside
     * the scheduled task.
     */
    private final Set<UUID> queued = ConcurrentHashMap.newKeySet();

    public TheosisInventorySyncListener(TheosisPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent e) {
        if (!(e.getPlayer() instanceof Player p)) return;
        InventoryView view = e.getView();
        if (!isSupportedView(p, view)) return;

        Inventory top = view.getTopInventory();
        Inventory bottom = view.getBottomInventory();

        // Only the first 27 slots of each inventory are scanned to bound the cost of each open.
        if (containsTheosis(top, 27) || containsTheosis(bottom, 27)) {
            queueSync(p);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // Creative clicks are skipped entirely, even outside a creative view.
        if (e instanceof InventoryCreativeEvent) return;

        InventoryView view = e.getView();
        if (!isSupportedView(p, view)) return;

        // The checks short-circuit, cheapest first. The top inventory is indexed by the raw view
        // slot, while the bottom is indexed by the clicked slot's index within its own inventory.
        boolean relevant =
                looksLikeTheosis(e.getCurrentItem()) ||
                looksLikeTheosis(e.getCursor()) ||
                hotbarLooksLikeTheosis(p, e.getHotbarButton()) ||
                topContainsTheosisNearby(view.getTopInventory(), e.getRawSlot()) ||
                bottomContainsTheosisNearby(view.getBottomInventory(), e.getSlot());

        if (relevant) {
            queueSync(p);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        InventoryView view = e.getView();
        if (!isSupportedView(p, view)) return;

        if (looksLikeTheosis(e.getOldCursor())) {
            queueSync(p);
            return;
        }

        // getNewItems maps raw slots to the stacks placed by the drag; a single match is enough to
        // queue a resend.
        for (ItemStack item : e.getNewItems().values()) {
            if (looksLikeTheosis(item)) {
                queueSync(p);
                return;
            }
        }
    }

    private boolean isSupportedView(Player p, InventoryView view) {
        if (p == null || view == null) return false;
        if (isCreativeInventoryView(p, view)) return false;
        Inventory top = view.getTopInventory();
        Inventory bottom = view.getBottomInventory();
        return top != null || bottom != null;
    }

    private boolean isCreativeInventoryView(Player p, InventoryView view) {
        if (p.getGameMode() != GameMode.CREATIVE) return false;
        InventoryType viewType = view.getType();
        if (viewType == InventoryType.CREATIVE) return true;
        Inventory top = view.getTopInventory();
        if (top != null) {
            InventoryType topType = top.getType();
            // In creative mode the ordinary player inventory view (top type CRAFTING or PLAYER) is
            // treated like the creative menu and excluded.
            if (topType == InventoryType.CREATIVE || topType == InventoryType.CRAFTING || topType == InventoryType.PLAYER) {
                return true;
            }
        }
        return false;
    }

    private boolean containsTheosis(Inventory inv, int maxScan) {
        if (inv == null) return false;
        // Example: a 54-slot chest with maxScan 27 scans 27 slots. A maxScan of 0 still scans one
        // slot, and a 5-slot hopper scans 5.
        int scan = Math.min(inv.getSize(), Math.max(1, maxScan));
        for (int i = 0; i < scan; i++) {
            if (looksLikeTheosis(inv.getItem(i))) return true;
        }
        return false;
    }

    private boolean hotbarLooksLikeTheosis(Player p, int hotbarButton) {
        // Only the number keys 0..8 map to hotbar slots; any other value, such as -1 for a click
        // that is not a number key, means no hotbar swap.
        if (hotbarButton < 0 || hotbarButton > 8) return false;
        return looksLikeTheosis(p.getInventory().getItem(hotbarButton));
    }

    private boolean topContainsTheosisNearby(Inventory inv, int rawSlot) {
        if (inv == null || rawSlot < 0 || rawSlot >= inv.getSize()) return false;
        // The window is the clicked slot plus its neighbours, clipped to the inventory. In a
        // 27-slot inventory, slot 0 checks 0..1 and slot 26 checks 25..26.
        int from = Math.max(0, rawSlot - 1);
        int to = Math.min(inv.getSize() - 1, rawSlot + 1);
        for (int i = from; i <= to; i++) {
            if (looksLikeTheosis(inv.getItem(i))) return true;
        }
        return false;
    }

    private boolean bottomContainsTheosisNearby(Inventory inv, int slot) {
        if (inv == null || slot < 0 || slot >= inv.getSize()) return false;
        int from = Math.max(0, slot - 1);
        int to = Math.min(inv.getSize() - 1, slot + 1);
        for (int i = from; i <= to; i++) {
            if (looksLikeTheosis(inv.getItem(i))) return true;
        }
        return false;
    }

    /**
     * A match is any key in the "theosis" namespace (case-insensitive), or any key starting with
     * "theosis_" or containing "gem", "socket" or "rarity" in any namespace.
     */
    private boolean looksLikeTheosis(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (pdc.getKeys().isEmpty()) return false;
        for (NamespacedKey key : pdc.getKeys()) {
            String namespace = key.getNamespace();
            String k = key.getKey();
            if ("theosis".equalsIgnoreCase(namespace)) return true;
            if (k == null) continue;
            if (k.startsWith("theosis_") || k.contains("gem") || k.contains("socket") || k.contains("rarity")) {
                return true;
            }
        }
        return false;
    }

    private void queueSync(Player p) {
        UUID id = p.getUniqueId();
        // add returns false when a resend is already pending for this player, so repeated events
        // collapse into one task.
        if (!queued.add(id)) return;
        TheosisScheduler.entity(plugin, p, () -> {
            try {
                // Conditions are re-checked when the task runs, because the player may have logged
                // out or changed views since the event.
                if (!p.isOnline()) return;
                InventoryView open = p.getOpenInventory();
                if (!isSupportedView(p, open)) return;
                HumanEntity viewer = p;
                if (viewer.isValid()) {
                    // Any error from the resend is swallowed so that the finally block always
                    // runs.
                    try { p.updateInventory(); } catch (Throwable ignored) {}
                }
            } finally {
                // Removing the id in finally, even after an early return, lets later events queue
                // a new resend.
                queued.remove(id);
            }
        });
    }
}
