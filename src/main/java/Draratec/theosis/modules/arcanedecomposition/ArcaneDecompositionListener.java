/*
 * Runs an arcane table built from a respawn anchor standing on a barrel. Right-clicking either
 * block opens a 27-slot menu: a gem or gem-bearing item goes in slot 13, and from there the player
 * starts decomposition, opens a gem extraction page, or opens an 8-slot virtual storage. Every
 * click or drag on these menus is cancelled and, only for allowed slots and items, replayed
 * through ArcaneInventoryTransfers, after checking that the player is near the table and that the
 * current thread owns its region. The open and inputSnapshots maps record which menu each player
 * has open and copies of its input slots, so items left in a menu at shutdown can go to recovery
 * files and be restored on join or on the next open. Breaks, explosions and pistons are blocked
 * while the service reports contents at the table, and dust models are refreshed on join,
 * inventory open and pickup.
 */
package draratec.theosis.modules.arcanedecomposition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.compat.BedrockInventoryPages;
import draratec.theosis.compat.BedrockPlayerSupport;
import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class ArcaneDecompositionListener implements Listener {
    /**
     * Raw slot indexes in the 27-slot main menu; the extraction page reuses SLOT_INPUT for its
     * equipment.
     */
    static final int SLOT_INPUT = 13;
    static final int SLOT_START = 22;
    static final int SLOT_INFO = 4;
    static final int SLOT_STORAGE = 24;

    private final TheosisPlugin plugin;
    private final LangService lang;
    private final ArcaneDecompositionService service;
    private final ArcaneGemExtractionService extraction;
    private final NamespacedKey guiItemKey;
    /**
     * Menu inventory each player has open, keyed by player id; cleanup removes an entry only if it
     * is still the same inventory.
     */
    private final Map<java.util.UUID, Inventory> open = new ConcurrentHashMap<>();
    /**
     * Cloned input-slot contents per player, rewritten after each handled change, used to save
     * items when a menu cannot be closed on the player's own thread.
     */
    private final Map<java.util.UUID, List<ItemStack>> inputSnapshots = new ConcurrentHashMap<>();
    private final ArcaneInputRecovery recovery;
    /**
     * Volatile so that tasks running on other scheduler threads see the shutdown flag.
     */
    private volatile boolean stopped;

    public ArcaneDecompositionListener(TheosisPlugin plugin, ConfigService config, LangService lang,
                                       ArcaneDecompositionService service, ArcaneGemExtractionService extraction) {
        this.plugin = plugin;
        this.lang = lang;
        this.service = service;
        this.extraction = extraction;
        this.guiItemKey = new NamespacedKey(plugin, "arcane_gui_item");
        this.recovery = new ArcaneInputRecovery(plugin.getDataFolder().toPath().resolve("arcane-input-recovery"));
    }

    public void shutdown() {
        // Set first so that clicks, drags and deferred page switches already queued stop acting on
        // the menus.
        stopped = true;
        for (Player player : Bukkit.getOnlinePlayers()) {
            Runnable close = () -> {
                Inventory inventory = open.get(player.getUniqueId());
                if (inventory == null) return;
                cleanup(player, inventory);
                if (player.getOpenInventory().getTopInventory() == inventory) player.closeInventory();
            };
            // If this thread owns the player's region the menu is closed at once; otherwise the
            // close is scheduled on the player, with saveDetachedInputs passed as the alternative
            // action; once the plugin is disabled nothing can be scheduled, so only the snapshot
            // is saved.
            if (TheosisRegionOwnership.isOwned(player)) {
                close.run();
            } else if (plugin.isEnabled()) {
                TheosisScheduler.entity(plugin, player, close, () -> saveDetachedInputs(player.getUniqueId()));
            } else {
                saveDetachedInputs(player.getUniqueId());
            }
        }
    }

    /**
     * Saves the last recorded inputs, or an empty list if none exist. The two-argument remove
     * drops the entry only while it still holds this same list, so a newer snapshot taken
     * meanwhile is kept. On failure the error is logged and the snapshot stays in memory.
     */
    private void saveDetachedInputs(java.util.UUID owner) {
        List<ItemStack> inputs = inputSnapshots.getOrDefault(owner, List.of());
        try {
            recovery.save(owner, inputs);
            inputSnapshots.remove(owner, inputs);
        } catch (Exception exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not save arcane menu inputs", exception);
        }
    }

    /**
     * Queues recover on each online player's own scheduler, since restoring touches that player's
     * inventory.
     */
    public void recoverOnlineInputs() {
        for (Player player : Bukkit.getOnlinePlayers()) TheosisScheduler.entity(plugin, player, () -> recover(player));
    }

    /**
     * Does nothing after shutdown; a true result from restore means items were given back, and the
     * player is told.
     */
    private void recover(Player player) {
        if (stopped) return;
        try {
            if (recovery.restore(player)) message(player, "extraction.recovered");
        } catch (Exception exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not restore arcane menu inputs", exception);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Only main-hand right clicks on a block count, so the off-hand pass of the same click
        // does not open a second menu.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) return;
        Block clicked = event.getClickedBlock();
        if (clicked == null) return;
        // A click on the barrel is redirected to the block above it, so both blocks of the
        // structure open the same table.
        Block anchor = clicked.getType() == Material.BARREL ? clicked.getRelative(0, 1, 0) : clicked;
        if (!service.isArcaneTableAnchor(anchor)) return;
        // Cancelled even after shutdown, so the barrel's own inventory and the anchor's normal use
        // never happen on a table.
        event.setCancelled(true);
        if (!stopped) {
            // Saved inputs are restored before opening, so earlier recovered items reach the
            // player first.
            recover(event.getPlayer());
            openTable(event.getPlayer(), anchor.getLocation(), null);
        }
    }

    /**
     * Runs at MONITOR, so only placements that succeeded are seen; placing either block that
     * completes a table announces it and lets the service resume any stored process there, with
     * failures logged rather than thrown.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        Block anchor = block.getType() == Material.BARREL ? block.getRelative(0, 1, 0) : block;
        if (service.isArcaneTableAnchor(anchor)) {
            message(event.getPlayer(), "messages.structure_ready");
            try {
                service.resumeProcess(anchor.getLocation());
            } catch (RuntimeException exception) {
                report(exception);
            }
        }
    }

    /**
     * Maps either block of a respawn-anchor-over-barrel pair to the anchor's location, for example
     * a barrel at y 64 and an anchor at y 65 both give the y 65 location; it checks block types
     * only, and any other block gives null.
     */
    private Location anchorFor(Block block) {
        if (block.getType() == Material.RESPAWN_ANCHOR && block.getRelative(0, -1, 0).getType() == Material.BARREL) {
            return block.getLocation();
        }
        if (block.getType() == Material.BARREL && block.getRelative(0, 1, 0).getType() == Material.RESPAWN_ANCHOR) {
            return block.getRelative(0, 1, 0).getLocation();
        }
        return null;
    }

    /**
     * A block is protected only if it belongs to such a pair and the service reports contents
     * there; if that check throws, the block is treated as protected.
     */
    private boolean protectedBlock(Block block) {
        Location anchor = anchorFor(block);
        if (anchor == null) return false;
        try {
            return service.hasProtectedContents(anchor);
        } catch (RuntimeException exception) {
            report(exception);
            return true;
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Cancels the break and tells the player why.
        if (protectedBlock(event.getBlock())) {
            event.setCancelled(true);
            message(event.getPlayer(), "extraction.protected_table");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onExplosion(EntityExplodeEvent event) {
        // Only protected blocks are removed from the blast list, so the rest of the explosion
        // still happens.
        event.blockList().removeIf(this::protectedBlock);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplosion(BlockExplodeEvent event) {
        event.blockList().removeIf(this::protectedBlock);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPiston(BlockPistonExtendEvent event) {
        // Cancels the whole push if any moved block is protected, since part of a piston move
        // cannot be dropped.
        if (event.getBlocks().stream().anyMatch(this::protectedBlock)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        // Same rule for retracting, which can pull a table block along.
        if (event.getBlocks().stream().anyMatch(this::protectedBlock)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        // A null anchor means the top inventory is not one of these menus, so the click is left
        // alone.
        Location anchor = anchor(top);
        if (anchor == null) return;
        // After shutdown, or when the player is not near the table or this thread does not own its
        // region, every click in the view is cancelled, including clicks in the player's own
        // inventory.
        if (stopped || !local(player, anchor)) {
            event.setCancelled(true);
            return;
        }
        // These actions can gather items from every slot or duplicate stacks, including into or
        // out of the menu, so they are refused outright.
        if (event.getAction() == InventoryAction.COLLECT_TO_CURSOR
                || event.getAction() == InventoryAction.CLONE_STACK
                || event.getAction() == InventoryAction.UNKNOWN) {
            event.setCancelled(true);
            return;
        }
        boolean bottom = event.getClickedInventory() == event.getView().getBottomInventory();
        // Plain clicks in the player's own inventory, and clicks outside the window, pass through;
        // only shift-clicks from below can move items into the menu.
        if (event.getClickedInventory() == null || (bottom && !event.isShiftClick())) return;
        // In the menu itself only left and right clicks, shifted or not, go on; number keys,
        // middle clicks, drops and the like are refused.
        if (event.getClickedInventory() == top && !event.isLeftClick() && !event.isRightClick()) {
            event.setCancelled(true);
            return;
        }
        // The storage page has its own rules and saves after each click.
        if (BedrockInventoryPages.pageOf(top) instanceof ArcaneStorageHolder holder) {
            storageClick(event, player, top, holder, bottom);
            return;
        }
        // From here every click on the main or extraction page is cancelled, and any item movement
        // is done by ArcaneInventoryTransfers into the one allowed slot.
        event.setCancelled(true);
        if (BedrockInventoryPages.pageOf(top) instanceof ArcaneHolder mainHolder) {
            if (bottom) {
                ItemStack source = event.getCurrentItem();
                // The last argument caps the slot: a gem stack may hold up to 16, an item with
                // socketed gems only 1.
                ArcaneInventoryTransfers.shiftIn(event, top, SLOT_INPUT, SLOT_INPUT + 1, this::inputAllowed,
                        service.isGem(source) ? 16 : 1);
                // The start button depends on what is in the input slot, so it is redrawn after
                // each change.
                refreshMain(player, top);
            } else if (event.getRawSlot() == SLOT_INPUT) {
                ArcaneInventoryTransfers.click(event, player, top, SLOT_INPUT, this::inputAllowed,
                        service.isGem(event.getCursor()) ? 16 : 1);
                refreshMain(player, top);
            } else if (event.getRawSlot() == SLOT_START) {
                // An input with gems opens the extraction page instead of being decomposed; the
                // page switch is deferred because it replaces the inventory this click belongs to.
                if (extraction != null && extraction.hasGems(top.getItem(SLOT_INPUT))) {
                    later(player, top, () -> openExtraction(player, mainHolder, top));
                } else {
                    startDecomposition(player, mainHolder, top);
                }
            } else if (event.getRawSlot() == SLOT_STORAGE) {
                later(player, top, () -> openStorage(player, mainHolder.anchor));
            }
        } else if (BedrockInventoryPages.pageOf(top) instanceof ArcaneGemExtractionGui.Holder extractionHolder) {
            if (bottom) {
                // The extraction page accepts only arcane dust, in slot 31, up to a full stack of
                // 64.
                ArcaneInventoryTransfers.shiftIn(event, top, 31, 32, this::dustAllowed, 64);
            } else if (event.getRawSlot() == 31) {
                ArcaneInventoryTransfers.click(event, player, top, 31, this::dustAllowed, 64);
            } else if (event.getRawSlot() >= 18 && event.getRawSlot() < 27) {
                // Raw slots 18 to 26 show nine sockets per page; for example page 1 and raw slot
                // 20 give list position 11, and a position past the list end is ignored. The
                // stored value is the socket's own index, not its list position.
                int selected = extractionHolder.page * 9 + event.getRawSlot() - 18;
                if (selected < extractionHolder.sockets.size()) {
                    extractionHolder.selected = extractionHolder.sockets.get(selected).index();
                }
            } else if (event.getRawSlot() == 48) {
                // The page number is changed here without a bounds check; the refresh below
                // redraws the page.
                extractionHolder.page--;
            } else if (event.getRawSlot() == 50) {
                extractionHolder.page++;
            } else if (event.getRawSlot() == 45) {
                later(player, top, () -> backToTable(player, extractionHolder));
            } else if (event.getRawSlot() == 49) {
                startExtraction(player, extractionHolder);
            }
            // Redraws the extraction page after any click so the selection, page and button state
            // match.
            ArcaneGemExtractionGui.refresh(player, extractionHolder, lang, extraction, service);
        }
        // Records the input slots after each handled click, so recovery data follows what is in
        // the menu.
        snapshot(player, top);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        Location anchor = anchor(top);
        if (anchor == null || !(event.getWhoClicked() instanceof Player player)) return;
        // Drags that touch only the player's own inventory pass through; any drag that reaches the
        // menu is cancelled and, if every menu slot in it is allowed, applied by hand.
        if (event.getRawSlots().stream().noneMatch(slot -> slot < top.getSize())) return;
        event.setCancelled(true);
        if (stopped || !local(player, anchor)) return;
        for (Map.Entry<Integer, ItemStack> entry : event.getNewItems().entrySet()) {
            int slot = entry.getKey();
            if (slot >= top.getSize()) continue;
            ItemStack added = entry.getValue();
            if (BedrockInventoryPages.pageOf(top) instanceof ArcaneHolder) {
                // Return rather than continue: one disallowed menu slot rejects the whole drag.
                // The main page allows only the input slot, within the same 16 or 1 cap as clicks.
                if (slot != SLOT_INPUT || !inputAllowed(added)
                        || added.getAmount() > (service.isGem(added) ? 16 : 1)) return;
            } else if (BedrockInventoryPages.pageOf(top) instanceof ArcaneGemExtractionGui.Holder) {
                if (slot != 31 || !dustAllowed(added)) return;
            } else if (slot >= 8 || isGuiItem(added)) return;
        }
        // Taken before applying, so a failed storage save can roll back the menu, the player's
        // inventory and the cursor together.
        InventorySnapshot snapshot = new InventorySnapshot(player, top);
        // getNewItems is keyed by raw view slot, so setting through the view also covers parts of
        // the drag in the player's inventory.
        event.getNewItems().forEach((slot, value) -> event.getView().setItem(slot, value.clone()));
        // getCursor holds what remains on the cursor after the drag.
        player.setItemOnCursor(event.getCursor());
        if (BedrockInventoryPages.pageOf(top) instanceof ArcaneStorageHolder holder
                && !saveStorage(player, top, holder)) {
            snapshot.restore(player, top);
        }
        if (BedrockInventoryPages.pageOf(top) instanceof ArcaneHolder) refreshMain(player, top);
        if (BedrockInventoryPages.pageOf(top) instanceof ArcaneGemExtractionGui.Holder extractionHolder) {
            ArcaneGemExtractionGui.refresh(player, extractionHolder, lang, extraction, service);
        }
        snapshot(player, top);
    }

    private void storageClick(InventoryClickEvent event, Player player, Inventory top, ArcaneStorageHolder holder,
                              boolean bottom) {
        event.setCancelled(true);
        // Only the player who opened this storage may change it; clicks by anyone else are
        // cancelled.
        if (!holder.owner.equals(player.getUniqueId())) return;
        // Slot 8 is the back arrow; the return to the table is deferred like other page switches.
        if (!bottom && event.getRawSlot() == 8) {
            later(player, top, () -> openTable(player, holder.anchor, null));
            return;
        }
        // Taken before the move so the click can be undone if the save fails.
        InventorySnapshot snapshot = new InventorySnapshot(player, top);
        // The range end is exclusive, so shift-clicks fill slots 0 to 7 and never the arrow in
        // slot 8.
        if (bottom) ArcaneInventoryTransfers.shiftIn(event, top, 0, 8, stack -> !isGuiItem(stack), 64);
        else if (event.getRawSlot() >= 0 && event.getRawSlot() < 8) {
            ArcaneInventoryTransfers.click(event, player, top, event.getRawSlot(),
                    stack -> !isGuiItem(stack), 64);
        }
        // Storage is saved after each click; a failed save puts the menu, inventory and cursor
        // back as they were.
        if (!saveStorage(player, top, holder)) snapshot.restore(player, top);
    }

    /**
     * Returns true only when the service confirms the save; a false result or an exception both
     * tell the player and return false.
     */
    private boolean saveStorage(Player player, Inventory top, ArcaneStorageHolder holder) {
        try {
            if (service.saveStorage(holder.anchor, holder.owner, top.getContents())) return true;
        } catch (RuntimeException exception) {
            report(exception);
        }
        message(player, "extraction.save_failed");
        return false;
    }

    /**
     * The whole input stack is handed to the service. It is removed from the slot first so it is
     * not in the menu while the service holds it, and is put back unless the result is STARTED.
     */
    private void startDecomposition(Player player, ArcaneHolder holder, Inventory top) {
        ItemStack input = top.getItem(SLOT_INPUT);
        if (!service.isGem(input)) {
            message(player, "extraction.valid_input");
            return;
        }
        top.setItem(SLOT_INPUT, null);
        ArcaneDecompositionService.StartResult result;
        try {
            result = service.beginDecomposition(player.getLocale(), holder.anchor, input);
        } catch (RuntimeException exception) {
            report(exception);
            result = ArcaneDecompositionService.StartResult.SAVE_FAILED;
        }
        if (result != ArcaneDecompositionService.StartResult.STARTED) top.setItem(SLOT_INPUT, input);
        resultMessage(player, result);
        refreshMain(player, top);
    }

    /**
     * Checks run in order: dust present, a job for the selected socket, enough levels, and room
     * for the outputs at the table. Nothing is taken until all of them pass.
     */
    private void startExtraction(Player player, ArcaneGemExtractionGui.Holder session) {
        Inventory top = session.inventory;
        ItemStack equipment = top.getItem(SLOT_INPUT);
        ItemStack dustStack = top.getItem(31);
        ArcaneDecompositionService.DustType dust = service.arcaneDustType(dustStack);
        if (dust == null) {
            message(player, "extraction.need_dust");
            return;
        }
        ArcaneGemExtractionService.Extraction job = extraction.prepare(
                player.getLocale(), equipment, session.selected, dust);
        if (job == null) {
            message(player, "extraction.select");
            return;
        }
        if (player.getLevel() < job.levels()) {
            message(player, "extraction.need_levels");
            return;
        }
        try {
            ArcaneDecompositionService.StartResult check =
                    service.checkOutputs(session.anchor, job.outputs());
            if (check != ArcaneDecompositionService.StartResult.STARTED) {
                resultMessage(player, check);
                return;
            }
        } catch (RuntimeException exception) {
            report(exception);
            message(player, "extraction.save_failed");
            return;
        }
        // Kept so the exact level can be restored; for example 30 levels and a job costing 5 leave
        // 25, and a failed start sets 30 again.
        int originalLevel = player.getLevel();
        top.setItem(SLOT_INPUT, null);
        // One dust is taken from the stack; the stack read earlier is kept for rollback.
        top.setItem(31, ArcaneInventoryTransfers.amount(
                dustStack, dustStack.getAmount() - 1));
        player.setLevel(originalLevel - job.levels());
        ArcaneDecompositionService.StartResult result;
        try {
            result = service.beginOutputs(session.anchor, job.outputs(), dust.tier, 1, service.extractionTicks(dust));
        } catch (RuntimeException exception) {
            report(exception);
            result = ArcaneDecompositionService.StartResult.SAVE_FAILED;
        }
        // On failure the equipment, the dust stack read earlier and the levels all go back. On
        // success the selection is cleared and the player returns to an empty table, since the
        // equipment now belongs to the job.
        if (result != ArcaneDecompositionService.StartResult.STARTED) {
            top.setItem(SLOT_INPUT, equipment);
            top.setItem(31, dustStack);
            player.setLevel(originalLevel);
        } else {
            session.selected = -1;
            later(player, top, () -> openTable(player, session.anchor, null));
        }
        resultMessage(player, result);
    }

    /**
     * Maps each start result to a message; the switch is an expression, so a result with no case
     * here fails to compile.
     */
    private void resultMessage(Player player, ArcaneDecompositionService.StartResult result) {
        message(player, switch (result) {
            case STARTED -> "extraction.started";
            case BUSY -> "extraction.busy";
            case NO_SPACE -> "extraction.no_space";
            case INVALID_STRUCTURE -> "messages.invalid_structure";
            case SAVE_FAILED -> "extraction.save_failed";
        });
    }

    /**
     * Checked again because this runs a tick after the click and the input slot may have changed
     * since.
     */
    private void openExtraction(Player player, ArcaneHolder holder, Inventory source) {
        ItemStack equipment = source.getItem(SLOT_INPUT);
        if (extraction == null || !extraction.hasGems(equipment)) return;
        Inventory extractionInventory = ArcaneGemExtractionGui.create(
                player, holder.anchor, equipment, lang, extraction, service);
        // The slot is cleared only after the extraction page holds the equipment, so the item is
        // never in both menus.
        source.setItem(SLOT_INPUT, null);
        show(player, extractionInventory);
    }

    /**
     * Moves the equipment back to the main menu; dust in slot 31 is returned by cleanup when this
     * page is replaced.
     */
    private void backToTable(Player player, ArcaneGemExtractionGui.Holder holder) {
        ItemStack equipment = holder.inventory.getItem(SLOT_INPUT);
        holder.inventory.setItem(SLOT_INPUT, null);
        openTable(player, holder.anchor, equipment);
    }

    private void openTable(Player player, Location anchor, ItemStack existingEquipment) {
        // If the table cannot be opened, the equipment passed in goes to the player instead of
        // being lost.
        if (stopped || !local(player, anchor) || !service.isArcaneTableAnchor(anchor.getBlock())) {
            give(player, existingEquipment);
            return;
        }
        try {
            // Lets the service resume any stored process before the menu shows; if that fails, the
            // menu is not opened.
            service.resumeProcess(anchor);
        } catch (RuntimeException exception) {
            give(player, existingEquipment);
            report(exception);
            message(player, "extraction.save_failed");
            return;
        }
        ArcaneHolder holder = new ArcaneHolder(anchor);
        Inventory inventory = Bukkit.createInventory(holder, 27,
                title(lang.tr(player, "arcane_decomposition.gui.title")));
        // Set after creation because createInventory needs the holder first.
        holder.inventory = inventory;
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            // Every slot starts as a tagged grey pane, so only the slots set below do anything,
            // and the panes are never treated as inputs or given out.
            inventory.setItem(slot, gui(Material.GRAY_STAINED_GLASS_PANE, " ", List.of()));
        }
        inventory.setItem(SLOT_INPUT, existingEquipment);
        inventory.setItem(SLOT_INFO, gui(Material.RESPAWN_ANCHOR,
                lang.tr(player, "arcane_decomposition.gui.info_name"),
                List.of(lang.tr(player, "arcane_decomposition.extraction.main_help"))));
        inventory.setItem(SLOT_STORAGE, gui(Material.BARREL,
                lang.tr(player, "arcane_decomposition.gui.barrel_title"),
                List.of(lang.tr(player, "arcane_decomposition.extraction.storage_help"))));
        refreshMain(player, inventory);
        show(player, inventory);
    }

    /**
     * A yellow dye opens gem extraction when the input has gems; otherwise a lime dye starts
     * decomposition.
     */
    private void refreshMain(Player player, Inventory inventory) {
        boolean canExtract = extraction != null && extraction.hasGems(inventory.getItem(SLOT_INPUT));
        String nameKey = canExtract ? "extraction.view_gems" : "gui.start_name";
        inventory.setItem(SLOT_START, gui(canExtract ? Material.YELLOW_DYE : Material.LIME_DYE,
                lang.tr(player, "arcane_decomposition." + nameKey),
                List.of(lang.tr(player, "arcane_decomposition.extraction.main_help"))));
    }

    private void openStorage(Player player, Location anchor) {
        try {
            // A false result means the service would not open the storage for this player, which
            // is shown as busy.
            if (!service.openStorage(anchor, player.getUniqueId())) {
                message(player, "extraction.busy");
                return;
            }
            ArcaneStorageHolder holder = new ArcaneStorageHolder(anchor, player.getUniqueId());
            Inventory inventory = Bukkit.createInventory(holder, 9,
                    title(lang.tr(player, "arcane_decomposition.gui.barrel_title")));
            holder.inventory = inventory;
            ItemStack[] contents = service.getVirtualStorageSnapshot(anchor);
            // Copies the first 8 stored stacks, so the snapshot must have at least 8 entries; slot
            // 8 is the back arrow.
            for (int index = 0; index < 8; index++) inventory.setItem(index, contents[index]);
            inventory.setItem(8, gui(Material.ARROW,
                    lang.tr(player, "arcane_decomposition.extraction.back"), List.of()));
            show(player, inventory);
        } catch (RuntimeException exception) {
            // Releases the storage the service opened, so a failed menu does not leave it held.
            service.closeStorage(anchor, player.getUniqueId());
            report(exception);
            message(player, "extraction.save_failed");
        }
    }

    private void show(Player player, Inventory inventory) {
        // Bedrock players reuse one paged inventory: the menu is drawn into that page and the
        // holder is pointed at it, so later code changes the inventory the player sees. If a page
        // is already open, the old page's items are returned first and the view is only updated,
        // not reopened.
        if (BedrockPlayerSupport.isBedrock(player)) {
            BedrockInventoryPages pages = BedrockInventoryPages.current(player, this);
            BedrockInventoryPages target = pages == null
                    ? new BedrockInventoryPages(this, title(lang.tr(player, "arcane_decomposition.gui.title")))
                    : pages;
            Inventory page = target.getInventory();
            if (pages != null) cleanup(player, page);
            target.render(inventory);
            switch (BedrockInventoryPages.pageOf(page)) {
                case ArcaneHolder holder -> holder.inventory = page;
                case ArcaneStorageHolder holder -> holder.inventory = page;
                case ArcaneGemExtractionGui.Holder holder -> holder.inventory = page;
                case null, default -> {}
            }
            inventory = page;
            if (pages != null) {
                open.put(player.getUniqueId(), inventory);
                snapshot(player, inventory);
                player.updateInventory();
                return;
            }
        }
        try {
            // If opening throws, items put in the menu are returned before the error goes on.
            player.openInventory(inventory);
        } catch (RuntimeException exception) {
            cleanup(player, inventory);
            throw exception;
        }
        // If the open did not happen, for example because another handler cancelled it, the top
        // inventory is not this menu, so its items are returned instead of being tracked.
        if (player.getOpenInventory().getTopInventory() == inventory) {
            open.put(player.getUniqueId(), inventory);
            snapshot(player, inventory);
        } else cleanup(player, inventory);
    }

    /**
     * Runs the action on the player's scheduler only while nothing has changed: not stopped,
     * player online, the same inventory still on top, the same page in it, and still near the
     * table.
     */
    private void later(Player player, Inventory expected, Runnable action) {
        InventoryHolder expectedPage = BedrockInventoryPages.pageOf(expected);
        TheosisScheduler.entity(plugin, player, () -> {
            if (!stopped && player.isOnline() && player.getOpenInventory().getTopInventory() == expected
                    && BedrockInventoryPages.pageOf(expected) == expectedPage
                    && local(player, anchor(expected))) action.run();
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        // Close events cannot be cancelled, so every close returns the menu's items.
        if (event.getPlayer() instanceof Player player) cleanup(player, event.getInventory());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Uses the tracked menu, because the inventory on top at quit may not be known here.
        Inventory inventory = open.get(event.getPlayer().getUniqueId());
        if (inventory != null) cleanup(event.getPlayer(), inventory);
    }

    /**
     * Returns input and dust items, or releases the storage, then clears the menu so nothing can
     * be taken from it twice. Inventories that are not these menus are ignored, and the snapshot
     * is dropped only when the tracked entry for this inventory was removed.
     */
    private void cleanup(Player player, Inventory inventory) {
        if (BedrockInventoryPages.pageOf(inventory) instanceof ArcaneHolder) {
            returnSlot(player, inventory, SLOT_INPUT);
        } else if (BedrockInventoryPages.pageOf(inventory) instanceof ArcaneGemExtractionGui.Holder) {
            returnSlot(player, inventory, SLOT_INPUT);
            returnSlot(player, inventory, 31);
        } else if (BedrockInventoryPages.pageOf(inventory) instanceof ArcaneStorageHolder holder) {
            service.closeStorage(holder.anchor, holder.owner);
        } else return;
        inventory.clear();
        if (open.remove(player.getUniqueId(), inventory)) inputSnapshots.remove(player.getUniqueId());
    }

    private void snapshot(Player player, Inventory inventory) {
        List<ItemStack> saved = new ArrayList<>();
        // Storage pages record an empty list, since their contents are saved through the service
        // instead.
        int[] slots = BedrockInventoryPages.pageOf(inventory) instanceof ArcaneHolder ? new int[]{SLOT_INPUT}
                : BedrockInventoryPages.pageOf(inventory) instanceof ArcaneGemExtractionGui.Holder
                ? new int[]{SLOT_INPUT, 31} : new int[0];
        for (int slot : slots) {
            ItemStack value = inventory.getItem(slot);
            if (!ArcaneInventoryTransfers.empty(value)) saved.add(value.clone());
        }
        inputSnapshots.put(player.getUniqueId(), List.copyOf(saved));
    }

    /**
     * The slot is cleared before giving, so a second call for the same slot hands out nothing.
     */
    private void returnSlot(Player player, Inventory inventory, int slot) {
        ItemStack stack = inventory.getItem(slot);
        inventory.setItem(slot, null);
        give(player, stack);
    }

    /**
     * Empty stacks and GUI items are never given; anything that does not fit in the inventory is
     * dropped at the player's feet.
     */
    private void give(Player player, ItemStack stack) {
        if (ArcaneInventoryTransfers.empty(stack) || isGuiItem(stack)) return;
        for (ItemStack drop : player.getInventory().addItem(stack.clone()).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), drop);
        }
    }

    /**
     * Accepts a gem, or an item with socketed gems when extraction exists.
     */
    private boolean inputAllowed(ItemStack stack) {
        return !ArcaneInventoryTransfers.empty(stack) && !isGuiItem(stack)
                && (service.isGem(stack) || extraction != null && extraction.hasGems(stack));
    }

    private boolean dustAllowed(ItemStack stack) {
        return !isGuiItem(stack) && service.arcaneDustType(stack) != null;
    }

    /**
     * A stack is a menu item only when it carries the byte tag that gui() sets.
     */
    private boolean isGuiItem(ItemStack stack) {
        return !ArcaneInventoryTransfers.empty(stack) && stack.hasItemMeta()
                && stack.getItemMeta().getPersistentDataContainer().has(guiItemKey, PersistentDataType.BYTE);
    }

    private ItemStack gui(Material material, String name, List<String> lore) {
        ItemStack stack = ArcaneDecompositionGui.named(material, name, lore);
        ItemMeta meta = stack.getItemMeta();
        meta.getPersistentDataContainer().set(guiItemKey, PersistentDataType.BYTE, (byte) 1);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Uses the holder of the page currently in the inventory, which on Bedrock can change while
     * the inventory stays the same.
     */
    private Location anchor(Inventory inventory) {
        if (BedrockInventoryPages.pageOf(inventory) instanceof ArcaneHolder holder) return holder.anchor;
        if (BedrockInventoryPages.pageOf(inventory) instanceof ArcaneStorageHolder storageHolder) return storageHolder.anchor;
        if (BedrockInventoryPages.pageOf(inventory) instanceof ArcaneGemExtractionGui.Holder extractionHolder) return extractionHolder.anchor;
        return null;
    }

    private boolean local(Player player, Location anchor) {
        // Squared distance 64 means within 8 blocks: an offset of 6, 0, 5 gives 61 and passes,
        // while 7, 0, 5 gives 74 and fails.
        return anchor != null && player.getWorld().equals(anchor.getWorld())
                && player.getLocation().distanceSquared(anchor) <= 64
                && TheosisRegionOwnership.isOwned(anchor);
    }

    private void message(Player player, String key) {
        player.sendMessage(lang.tr(player, "arcane_decomposition." + key));
    }

    /**
     * Titles longer than 32 characters are cut to 32.
     */
    private static String title(String title) {
        return title.length() > 32 ? title.substring(0, 32) : title;
    }

    private void report(RuntimeException exception) {
        plugin.getLogger().log(Level.SEVERE, "Arcane station operation failed", exception);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Deferred to the player's scheduler, since recovery and model refresh change that
        // player's inventories.
        TheosisScheduler.entity(plugin, player, () -> {
            recover(player);
            refreshDustModels(player.getInventory());
            refreshDustModels(player.getEnderChest());
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        refreshDustModels(event.getInventory());
    }

    /**
     * refreshDustModel returns true when it changed the stack, which is then written back to the
     * item entity.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player) {
            ItemStack stack = event.getItem().getItemStack();
            if (service.refreshDustModel(stack)) event.getItem().setItemStack(stack);
        }
    }

    private void refreshDustModels(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (service.refreshDustModel(stack)) inventory.setItem(slot, stack);
        }
    }

    /**
     * Marks the main menu and holds its table location, cloned so later changes to the caller's
     * Location do not move it.
     */
    static final class ArcaneHolder implements InventoryHolder {
        final Location anchor;
        Inventory inventory;

        ArcaneHolder(Location anchor) {
            this.anchor = anchor.clone();
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Marks a storage page opened by one player, whose id limits who may change it.
     */
    static final class ArcaneStorageHolder implements InventoryHolder {
        final Location anchor;
        final UUID owner;
        Inventory inventory;

        ArcaneStorageHolder(Location anchor, UUID owner) {
            this.anchor = anchor.clone();
            this.owner = owner;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Deep copy of the menu, the player's inventory and the cursor, used to undo a storage change
     * whose save failed.
     */
    private record InventorySnapshot(ItemStack[] top, ItemStack[] bottom, ItemStack cursor) {
        InventorySnapshot(Player player, Inventory inventory) {
            this(copy(inventory.getContents()), copy(player.getInventory().getContents()),
                    ArcaneInventoryTransfers.empty(player.getItemOnCursor()) ? null : player.getItemOnCursor().clone());
        }

        private static ItemStack[] copy(ItemStack[] contents) {
            return Arrays.stream(contents).map(stack -> stack == null ? null : stack.clone()).toArray(ItemStack[]::new);
        }

        void restore(Player player, Inventory inventory) {
            inventory.setContents(top);
            player.getInventory().setContents(bottom);
            player.setItemOnCursor(cursor);
        }
    }
}
