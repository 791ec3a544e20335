/*
 * Logs a chosen player's inventory events so that what the client shows can be compared with what
 * the server holds. Each handler first filters through asTarget. It then writes a one-line summary
 * built from the summarize, preview and aroundRaw helpers. Clicks and drags are logged twice: at
 * LOWEST, before other handlers run, and at MONITOR, after they have finished. The LOWEST handlers
 * also schedule a snapshot of the player's open view one tick later. A blank target name turns the
 * filter off, so every player is logged.
 */
package draratec.theosis.debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Debug listener to trace client/server ghost inventories.
 *
 * It logs slot movement, top/bottom inventory layout at critical inventory events,
 * and preview contents after one tick.
 */
public final class GhostDebugListener implements Listener {

    private final TheosisPlugin plugin;

    /**
     * Name of the player to trace (leave blank to log every player).
     */
    private final String targetPlayerName;

    /**
     * Delegates with a fixed default name, so this form traces only that one player; pass a blank
     * name to the other constructor to trace everyone.
     */
    public GhostDebugListener(TheosisPlugin plugin) {
        this(plugin, "SamplePlayer");
    }

    public GhostDebugListener(TheosisPlugin plugin, String targetPlayerName) {
        this.plugin = plugin;
        // A null name becomes empty and surrounding spaces are trimmed; asTarget then treats a
        // blank result as "log every player".
        this.targetPlayerName = targetPlayerName == null ? "" : targetPlayerName.trim();
    }

    /**
     * MONITOR with ignoreCancelled=false logs after every other handler and also logs cancelled
     * opens, so the snapshot shows the view as the other handlers left it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onOpen(InventoryOpenEvent e) {
        Player p = asTarget(e.getPlayer());
        if (p == null) return;

        plugin.getLogger().info("[GhostDebug] OPEN "
                + "player=" + p.getName()
                + " top=" + invTypeName(e.getView().getTopInventory())
                + " bottom=" + invTypeName(e.getView().getBottomInventory())
                + " topSize=" + e.getView().getTopInventory().getSize()
                + " title=" + safeTitle(e.getView()));

        // Only the first 12 slots of each side are previewed, and empty slots are omitted.
        logTopBottomPreview("OPEN SNAPSHOT", e.getView(), 12, 12);
    }

    /**
     * LOWEST runs before other handlers, so this line records the click before anything could
     * cancel or alter it; compare it with the MONITOR line to see who changed it.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onClickLowest(InventoryClickEvent e) {
        Player p = asTarget(e.getWhoClicked());
        if (p == null) return;

        logClick("CLICK LOWEST", e, p);

        // One tick later the server has applied or rejected the click. The player's current open
        // view is re-read rather than reusing the event's view, because the player may have closed
        // or switched inventories in between.
        TheosisScheduler.entityLater(plugin, p, () -> {
            // The player may have left during that tick; without this check the snapshot would
            // read a stale view.
            if (!p.isOnline()) return;
            InventoryView view = p.getOpenInventory();
            logTopBottomPreview("POST-1TICK", view, 12, 12);
        }, 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onClickMonitor(InventoryClickEvent e) {
        Player p = asTarget(e.getWhoClicked());
        if (p == null) return;

        logClick("CLICK MONITOR", e, p);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onDragLowest(InventoryDragEvent e) {
        Player p = asTarget(e.getWhoClicked());
        if (p == null) return;

        plugin.getLogger().info("[GhostDebug] DRAG LOWEST "
                + "player=" + p.getName()
                + " top=" + invTypeName(e.getView().getTopInventory())
                + " bottom=" + invTypeName(e.getView().getBottomInventory())
                + " rawSlots=" + new TreeSet<>(e.getRawSlots())
                + " newItems=" + summarizeNewItems(e.getNewItems().values())
                + " cursor=" + summarize(e.getOldCursor())
                + " cancelled=" + e.isCancelled());

        TheosisScheduler.entityLater(plugin, p, () -> {
            if (!p.isOnline()) return;
            logTopBottomPreview("DRAG POST-1TICK", p.getOpenInventory(), 12, 12);
        }, 1L);
    }

    /**
     * The cancelled flag here is the final verdict after all other drag handlers; the LOWEST line
     * shows it before them.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onDragMonitor(InventoryDragEvent e) {
        Player p = asTarget(e.getWhoClicked());
        if (p == null) return;

        plugin.getLogger().info("[GhostDebug] DRAG MONITOR "
                + "player=" + p.getName()
                + " rawSlots=" + new TreeSet<>(e.getRawSlots())
                + " newItems=" + summarizeNewItems(e.getNewItems().values())
                + " cursor=" + summarize(e.getOldCursor())
                + " cancelled=" + e.isCancelled());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onClose(InventoryCloseEvent e) {
        Player p = asTarget(e.getPlayer());
        if (p == null) return;

        plugin.getLogger().info("[GhostDebug] CLOSE "
                + "player=" + p.getName()
                + " top=" + invTypeName(e.getView().getTopInventory())
                + " bottom=" + invTypeName(e.getView().getBottomInventory())
                + " title=" + safeTitle(e.getView()));
        logTopBottomPreview("CLOSE SNAPSHOT", e.getView(), 12, 12);
    }

    /**
     * Logs click context and then, for non-negative raw slots, the two slots on each side of the
     * clicked slot in whichever inventory owns it.
     */
    private void logClick(String tag, InventoryClickEvent e, Player p) {
        Inventory clickedInv = e.getClickedInventory();
        String clickedName = clickedInv == null ? "null" : invTypeName(clickedInv);

        plugin.getLogger().info("[GhostDebug] " + tag + " "
                + "player=" + p.getName()
                + " top=" + invTypeName(e.getView().getTopInventory())
                + " bottom=" + invTypeName(e.getView().getBottomInventory())
                + " clicked=" + clickedName
                + " rawSlot=" + e.getRawSlot()
                + " slot=" + e.getSlot()
                + " click=" + e.getClick()
                + " action=" + actionName(e.getAction())
                + " hotbarButton=" + e.getHotbarButton()
                + " cancelled=" + e.isCancelled()
                + " current=" + summarize(e.getCurrentItem())
                + " cursor=" + summarize(e.getCursor()));

        int raw = e.getRawSlot();
        InventoryView view = e.getView();
        int topSize = view.getTopInventory().getSize();

        if (raw >= 0) {
            // Raw slots count the top inventory first and the bottom one after it: with a 27-slot
            // chest on top, raw slot 30 is player inventory slot 12 once converted by the view.
            // Negative raw slots, such as clicks outside the window, get no neighbourhood log.
            if (raw < topSize) {
                plugin.getLogger().info("[GhostDebug] " + tag + " TOP around=" +
                        aroundRaw(view.getTopInventory(), raw, 2));
            } else {
                // convertSlot turns the raw index into the bottom inventory's own index, which
                // aroundRaw needs because it reads that inventory directly.
                int bottomSlot = view.convertSlot(raw);
                plugin.getLogger().info("[GhostDebug] " + tag + " BOTTOM around=" +
                        aroundRaw(view.getBottomInventory(), bottomSlot, 2));
            }
        }
    }

    private void logTopBottomPreview(String tag, InventoryView view, int topLimit, int bottomLimit) {
        // A null view, possible when the scheduled task re-reads the open inventory, simply logs
        // nothing.
        if (view == null) return;
        plugin.getLogger().info("[GhostDebug] " + tag + " TOP " +
                preview(view.getTopInventory(), topLimit));
        plugin.getLogger().info("[GhostDebug] " + tag + " BOTTOM " +
                preview(view.getBottomInventory(), bottomLimit));
    }

    /**
     * Returns the entity as a Player when it passes the filter, else null. Non-player entities are
     * always rejected, and names are compared case-insensitively.
     */
    private Player asTarget(HumanEntity entity) {
        if (!(entity instanceof Player p)) return null;
        if (targetPlayerName.isBlank()) return p;
        return p.getName().equalsIgnoreCase(targetPlayerName) ? p : null;
    }

    /**
     * Lists non-empty slots as "index=item" up to min(size, limit); a negative limit gives "[]".
     * For example, limit 12 on a 5-slot hopper scans only slots 0..4.
     */
    private String preview(Inventory inv, int limit) {
        if (inv == null) return "[]";
        List<String> parts = new ArrayList<>();
        int max = Math.min(inv.getSize(), Math.max(0, limit));
        for (int i = 0; i < max; i++) {
            ItemStack it = inv.getItem(i);
            if (it == null || it.getType().isAir()) continue;
            parts.add(i + "=" + summarize(it));
        }
        return parts.toString();
    }

    /**
     * Unlike preview, this includes empty slots, printed as null or AIR. The window is clipped to
     * the inventory. With radius 2 on a 27-slot chest, centre 0 gives slots 0..2 and centre 26
     * gives 24..26.
     */
    private String aroundRaw(Inventory inv, int center, int radius) {
        if (inv == null) return "[]";
        List<String> parts = new ArrayList<>();
        int min = Math.max(0, center - Math.max(0, radius));
        int max = Math.min(inv.getSize() - 1, center + Math.max(0, radius));
        for (int i = min; i <= max; i++) {
            ItemStack it = inv.getItem(i);
            parts.add(i + "=" + summarize(it));
        }
        return parts.toString();
    }

    private String summarizeNewItems(Collection<ItemStack> items) {
        if (items == null || items.isEmpty()) return "[]";
        List<String> parts = new ArrayList<>();
        for (ItemStack it : items) parts.add(summarize(it));
        return parts.toString();
    }

    /**
     * Produces e.g. "STONEx3{name=...}{pdc=[ns:key]}"; "null" and "AIR" are kept distinct so a
     * missing stack can be told apart from an air stack.
     */
    private String summarize(ItemStack it) {
        if (it == null) return "null";
        if (it.getType().isAir()) return "AIR";

        StringBuilder sb = new StringBuilder();
        sb.append(it.getType().name()).append("x").append(it.getAmount());

        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName()) {
                sb.append("{name=").append(clean(meta.getDisplayName())).append("}");
            }

            // Only persistent data key names are printed, not their values.
            Set<String> keys = extractKeys(meta.getPersistentDataContainer());
            if (!keys.isEmpty()) {
                sb.append("{pdc=").append(keys).append("}");
            }
        }
        return sb.toString();
    }

    private Set<String> extractKeys(PersistentDataContainer pdc) {
        // A TreeSet keeps the keys sorted so the same item always prints identically across log
        // lines.
        Set<String> out = new TreeSet<>();
        if (pdc == null) return out;
        for (NamespacedKey key : pdc.getKeys()) {
            out.add(key.getNamespace() + ":" + key.getKey());
        }
        return out;
    }

    private String clean(String s) {
        if (s == null) return "";
        // The section sign starts a formatting code in display names; swapping it for '&' keeps
        // the codes readable in the console log.
        return s.replace('\u00A7', '&');
    }

    private String invTypeName(Inventory inv) {
        if (inv == null) return "null";
        return inv.getType().name();
    }

    private String actionName(InventoryAction action) {
        return action == null ? "null" : action.name();
    }

    private String safeTitle(InventoryView view) {
        // Any Throwable from getTitle yields an empty title, so logging can never abort the event
        // handler.
        try {
            return view == null ? "" : view.getTitle();
        } catch (Throwable ignored) {
            return "";
        }
    }
}
