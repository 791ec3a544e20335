/*
 * Updates stored items by calling RarityStatsService.migrateIfNeeded and refreshEnchantLore over a
 * player's inventory. The work is triggered by join, interaction, pickup, enchanting and inventory
 * events, and for every online player by scheduleOnlineMigration. Event handlers only schedule it
 * one tick later on the player's entity scheduler, so it runs after the event itself has been
 * handled. Open container inventories are included for open, click, drag and enchant events, but
 * only when their location is null or owned per TheosisRegionOwnership; both halves of a double
 * chest must pass. Anvil results are refreshed directly during preparation instead.
 */
package draratec.theosis.core;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class RarityStatsMigrationListener implements Listener {
    private final TheosisPlugin plugin;

    public RarityStatsMigrationListener(TheosisPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        schedulePlayerMigration(event.getPlayer(), false);
    }

    /**
     * ignoreCancelled is false, so cancelled opens, clicks and drags still schedule a pass.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (event.getPlayer() instanceof Player player) {
            schedulePlayerMigration(player, true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            schedulePlayerMigration(player, true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            schedulePlayerMigration(player, true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInteract(PlayerInteractEvent event) {
        schedulePlayerMigration(event.getPlayer(), false);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player) {
            schedulePlayerMigration(player, false);
        }
    }


    /**
     * This runs at HIGHEST rather than MONITOR because it replaces the result with setResult, and
     * it does so synchronously before the result is shown.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAnvil(PrepareAnvilEvent event) {
        RarityStatsService service = plugin.rarityStatsService();
        ItemStack result = event.getResult();
        if (service != null && service.refreshEnchantLore(result)) {
            event.setResult(result);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEnchant(EnchantItemEvent event) {
        schedulePlayerMigration(event.getEnchanter(), true);
    }


    public void scheduleOnlineMigration() {
        // The global task only lists the players. Each player's migration, open inventory
        // included, runs on that player's own entity scheduler.
        TheosisScheduler.global(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                TheosisScheduler.entity(plugin, player, () -> migratePlayer(player, true));
            }
        });
    }

    private void schedulePlayerMigration(Player player, boolean includeOpenInventory) {
        if (player == null) {
            return;
        }
        TheosisScheduler.entityLater(plugin, player, () -> migratePlayer(player, includeOpenInventory), 1L);
    }

    private void migratePlayer(Player player, boolean includeOpenInventory) {
        // The player may have left during the one-tick delay, so offline players are skipped.
        if (player == null || !player.isOnline()) {
            return;
        }
        RarityStatsService service = plugin.rarityStatsService();
        if (service == null) {
            return;
        }
        // The player's own inventory is always processed. Any change from either inventory leads
        // to a single updateInventory call.
        boolean changed = migrateInventory(service, player.getInventory());
        if (includeOpenInventory) {
            InventoryView view = player.getOpenInventory();
            Inventory top = view == null ? null : view.getTopInventory();
            // This compares by identity and skips the top inventory when it is the player's own
            // inventory, so that inventory is not processed twice.
            if (top != null && top != player.getInventory() && ownsInventory(top)) {
                changed |= migrateInventory(service, top);
            }
        }
        if (changed) {
            player.updateInventory();
        }
    }

    private boolean ownsInventory(Inventory inventory) {
        if (inventory instanceof DoubleChestInventory chest) {
            return ownsInventory(chest.getLeftSide()) && ownsInventory(chest.getRightSide());
        }
        Location location = inventory.getLocation();
        // Inventories without a location are treated as owned.
        return location == null || TheosisRegionOwnership.isOwned(location);
    }

    private boolean migrateInventory(RarityStatsService service, Inventory inventory) {
        if (service == null || inventory == null) {
            return false;
        }
        boolean changed = false;
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            // Because of ||, refreshEnchantLore is only called for an item when migrateIfNeeded
            // reports no change for it.
            if (service.migrateIfNeeded(item) || service.refreshEnchantLore(item)) {
                inventory.setItem(slot, item);
                changed = true;
            }
        }
        return changed;
    }
}
