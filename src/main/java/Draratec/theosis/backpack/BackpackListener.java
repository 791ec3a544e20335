/*
 * Handles three kinds of backpack events. A right-click with a backpack opens its GUI through
 * BackpackOpenRegistry. Right-click inventory clicks on a backpack are blocked. After any click or
 * drag that involves a backpack, each backpack bundle's own item list is copied back into its
 * stored contents. The sync handlers run at MONITOR and defer the work by one tick, so they read
 * the inventories after the click has been applied. BackpackUtils.init must run before this class
 * is constructed, because the constructor caches BackpackUtils.get().
 */
package Draratec.theosis.backpack;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public final class BackpackListener implements Listener {

    private final Plugin plugin;
    private final BackpackUtils utils;

    public BackpackListener(Plugin plugin) {
        this.plugin = plugin;
        this.utils  = BackpackUtils.get();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    // ============ Abrir Backpack por uso (derecho) ============

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onUseBackpack(PlayerInteractEvent e) {
        Action a = e.getAction();
        if (a != Action.RIGHT_CLICK_AIR && a != Action.RIGHT_CLICK_BLOCK) return;
        if (e.getHand() == null) return;

        Player p = e.getPlayer();
        // The hand that triggered the event decides which stack is checked, so an off-hand
        // backpack opens even when the main hand holds something else.
        ItemStack hand = (e.getHand() == EquipmentSlot.HAND)
                ? p.getInventory().getItemInMainHand()
                : p.getInventory().getItemInOffHand();

        if (!utils.isBackpack(hand)) return;

        // Cancelling the event and denying both results stops vanilla bundle use and any block
        // interaction; because ignoreCancelled is false, this runs even if another listener
        // already cancelled the event.
        e.setCancelled(true);
        e.setUseItemInHand(Event.Result.DENY);
        e.setUseInteractedBlock(Event.Result.DENY);

        // The GUI opens one tick later, outside the interact event, and the registry keeps this
        // same hand stack reference so that closing the GUI writes into it.
        Bukkit.getScheduler().runTask(plugin, () -> {
            BackpackOpenRegistry.openBackpackGui(p, hand);
        });
    }

    // ====== Anti-stacking (evitar meter backpacks dentro de Bundle normal) ======

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryClickBlockBundle(InventoryClickEvent e) {
        ItemStack cur    = e.getCurrentItem();
        ItemStack cursor = e.getCursor();

        boolean curIsBackpack    = involvesBackpack(cur);
        boolean cursorIsBackpack = involvesBackpack(cursor);
        // Right-click is the click that moves items into or out of a bundle, so any right-click
        // where the slot or cursor holds a backpack is cancelled; left-clicks pass through.
        if (!(e.getClick().isRightClick() && (curIsBackpack || cursorIsBackpack))) return;

        e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryDragBlockBundle(InventoryDragEvent e) {
    }

    private boolean involvesBackpack(ItemStack it) {
        return it != null && it.getType() == Material.BUNDLE && utils.isBackpack(it);
    }

    // ============ Sync PDC <-> BundleMeta ============

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInventoryClickSync(InventoryClickEvent e) {
        // Clicks that touch no backpack in the slot or on the cursor are ignored, which keeps the
        // full inventory scan off ordinary clicks.
        if (!involvesBackpack(e.getCurrentItem()) && !involvesBackpack(e.getCursor())) return;
        // The event fires before the click is applied, so the scan runs on the next tick to see
        // the resulting slots.
        Bukkit.getScheduler().runTask(plugin, () -> syncAllBackpacksInView(e.getView()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInventoryDragSync(InventoryDragEvent e) {
        // The old cursor is the stack being dragged and the cursor is what is left after the drag,
        // so either one being a backpack triggers a sync.
        if (!involvesBackpack(e.getOldCursor()) && !involvesBackpack(e.getCursor())) return;
        Bukkit.getScheduler().runTask(plugin, () -> syncAllBackpacksInView(e.getView()));
    }

    /**
     * Every slot in the view is rescanned rather than only the touched ones, because a bundle's
     * contents can change in whichever slot it ends up.
     */
    private void syncAllBackpacksInView(InventoryView view) {
        syncInventory(view.getTopInventory());
        syncInventory(view.getBottomInventory());

        if (view.getPlayer() instanceof Player p) {
            syncStack(p.getInventory().getItemInMainHand());
            syncStack(p.getInventory().getItemInOffHand());
        }
    }

    private void syncInventory(Inventory inv) {
        if (inv == null) return;
        for (int i = 0; i < inv.getSize(); i++) {
            syncStack(inv.getItem(i));
        }
    }

    // BundleMeta -> PDC de la backpack
    private void syncStack(ItemStack stack) {
        if (stack == null || stack.getType() != Material.BUNDLE || !utils.isBackpack(stack)) return;

        ItemMeta im = stack.getItemMeta();
        if (!(im instanceof BundleMeta bm)) return;

        List<ItemStack> items = new ArrayList<>();
        // Each entry is cloned and nulls are kept, so the saved list does not share stacks with
        // the bundle meta.
        for (ItemStack it : bm.getItems()) items.add(it == null ? null : it.clone());

        // saveContents rewrites the stored string and the bundle preview; refreshLorePreview then
        // reloads that string to recount items for the lore.
        utils.saveContents(stack, items);
        utils.refreshLorePreview(stack);
    }
}
