package draratec.theosis.modules.chiselarcane;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.ModuleEventRegistrar;
import draratec.theosis.modules.chiselarcane.ChiselArcaneGui.ChiselArcaneAwakeningHolder;
import draratec.theosis.modules.chiselarcane.ChiselArcaneGui.ChiselArcaneDepositHolder;
import draratec.theosis.modules.chiselarcane.ChiselArcaneGui.ChiselArcaneInscribeHolder;
import draratec.theosis.modules.chiselarcane.ChiselArcaneGui.ChiselArcaneMainHolder;
import draratec.theosis.modules.chiselarcane.ChiselArcaneGui.ChiselArcanePerkOpsHolder;
import draratec.theosis.modules.perks.api.PerkType;
import draratec.theosis.util.InventoryAccess;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Everything the player does with the Chisel Arcane: crafting it, placing and breaking it, and
 * the menus behind a right-click (main, deposit, perk operations, inscribe, awakening). Placed
 * chisels are saved to chisel_arcane_blocks.yml as "worldUUID:x:y:z" keys.
 *
 * <p>An item being worked on travels from menu to menu in the holders. A holder whose navigating
 * flag is set has handed its item to the next menu, so closing it returns nothing.</p>
 */
public final class ChiselArcaneListener implements Listener {

    private final TheosisPlugin plugin;
    private final ChiselArcaneService service;
    private final ChiselArcaneRecipe recipe;
    private final LangService lang;
    private final ChiselArcaneVisuals visuals;
    private final File file;

    private final Set<String> placed = ConcurrentHashMap.newKeySet();
    /**
     * The chisel menu each player has open, so a module shutdown can hand carried items back.
     */
    private final Map<UUID, Inventory> open = new ConcurrentHashMap<>();
    private final AtomicBoolean saveRunning = new AtomicBoolean();
    private final AtomicBoolean saveDirty = new AtomicBoolean();

    public ChiselArcaneListener(TheosisPlugin plugin, ChiselArcaneService service,
                                ChiselArcaneRecipe recipe, LangService lang) {
        this.plugin = plugin;
        this.service = service;
        this.recipe = recipe;
        this.lang = lang;
        this.visuals = new ChiselArcaneVisuals(plugin, recipe);
        this.file = new File(plugin.getDataFolder(), "chisel_arcane_blocks.yml");
        load();
    }

    void startVisuals() {
        // The visuals listen for chunk loads themselves, so they are registered alongside this
        // listener and given the saved chisels.
        ModuleEventRegistrar.register(visuals, plugin);
        visuals.start(new HashSet<>(placed));
    }

    void stopVisuals() {
        visuals.stop();
        HandlerList.unregisterAll(visuals);
    }

    /**
     * Runs after the listener is unregistered. Open menus end with the module, so their items go
     * back to the players first; then the chisels are written synchronously.
     */
    void flushPlacedBlocks() {
        for (Map.Entry<UUID, Inventory> entry : open.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            Inventory inventory = entry.getValue();
            if (player == null) continue;
            Runnable close = () -> {
                endSession(player, inventory);
                if (player.getOpenInventory().getTopInventory() == inventory) player.closeInventory();
            };
            if (TheosisRegionOwnership.isOwned(player) || !plugin.isEnabled()) close.run();
            else TheosisScheduler.entity(plugin, player, close);
        }
        open.clear();
        saveDirty.set(false);
        writeSnapshot();
    }

    // ---------- crafting and blocks ----------

    /**
     * The registered recipe carries a default-language item; the result is localized for the
     * viewer. A result for a grid that is not exactly the chisel layout is cleared.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        CraftingInventory inventory = event.getInventory();
        ItemStack result = inventory.getResult();
        if (!recipe.isChiselArcane(result)) return;
        if (!recipe.matchesMatrix(inventory)) {
            inventory.setResult(null);
            return;
        }
        ItemStack localized = result.clone();
        String locale = event.getView().getPlayer() instanceof Player player ? player.getLocale() : null;
        recipe.localizeItem(localized, locale);
        inventory.setResult(localized);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        String key = key(block);
        if (!recipe.isChiselArcane(event.getItemInHand()) || block.getType() != Material.STONECUTTER) {
            // Something else now stands where a chisel was lost; its entry must not make a plain
            // stonecutter a chisel.
            if (placed.remove(key)) {
                save();
                visuals.removed(block);
            }
            return;
        }
        placed.add(key);
        save();
        visuals.placed(block);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (!placed.remove(key(block))) return;
        save();
        // The chisel drops itself, in the breaker's language, instead of a plain stonecutter.
        event.setDropItems(false);
        block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5),
                recipe.buildItem(event.getPlayer().getLocale()));
        visuals.removed(block);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        moved(event.getBlocks(), event.getDirection());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        moved(event.getBlocks(), event.getDirection());
    }

    private void moved(List<Block> blocks, BlockFace direction) {
        List<Block> chisels = new ArrayList<>();
        for (Block block : blocks) {
            if (placed.remove(key(block))) chisels.add(block);
        }
        if (chisels.isEmpty()) return;
        // All old cells are dropped before any new one is added, so a chisel pushed into another
        // moved chisel's cell stays tracked.
        for (Block block : chisels) visuals.removed(block);
        for (Block block : chisels) {
            Block target = block.getRelative(direction);
            placed.add(key(target));
            visuals.movedTo(target);
        }
        save();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Explosions never take a chisel; it would drop as a plain stonecutter.
        event.blockList().removeIf(this::isChisel);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(this::isChisel);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) return;
        Block block = event.getClickedBlock();
        if (block == null || !isChisel(block)) return;
        // Cancelled so the vanilla stonecutter screen does not open as well.
        event.setCancelled(true);
        openMain(event.getPlayer(), null);
    }

    // ---------- menus: opening ----------

    private void openMain(Player player, ItemStack item) {
        String locale = player.getLocale();
        ChiselArcaneMainHolder holder = new ChiselArcaneMainHolder(player.getUniqueId());
        Inventory inventory = ChiselArcaneGui.buildMain(holder, service.getResonance(player.getUniqueId()), lang, locale);
        if (item != null) {
            holder.selectedItem = item;
            inventory.setItem(ChiselArcaneGui.mainSlot(inventory, ChiselArcaneGui.SLOT_ITEM), item);
        }
        ChiselArcaneGui.refreshMainAction(inventory, item, service, lang, locale);
        show(player, inventory);
    }

    private void openDeposit(Player player, ItemStack selected) {
        ChiselArcaneDepositHolder holder = new ChiselArcaneDepositHolder(player.getUniqueId(), selected);
        show(player, ChiselArcaneGui.buildDeposit(holder, lang, player.getLocale()));
    }

    private void openPerkOps(Player player, ItemStack item) {
        ChiselArcanePerkOpsHolder holder = new ChiselArcanePerkOpsHolder(player.getUniqueId(), item);
        show(player, ChiselArcaneGui.buildPerkOps(holder, service.itemService().getPerks(item), service, lang, player.getLocale()));
    }

    private void openInscribe(Player player, ItemStack item, boolean returnToPerkOps) {
        ChiselArcaneInscribeHolder holder = new ChiselArcaneInscribeHolder(player.getUniqueId(), item, returnToPerkOps);
        show(player, ChiselArcaneGui.buildInscribe(holder, available(item), service.cost("inscribe_perk"), lang, player.getLocale()));
    }

    private void openAwakening(Player player, ItemStack item) {
        ChiselArcaneAwakeningHolder holder = new ChiselArcaneAwakeningHolder(player.getUniqueId(), item);
        show(player, ChiselArcaneGui.buildAwakening(holder, service, lang, player.getLocale()));
    }

    /**
     * If another listener refuses the open, the new menu never appears and what it carries goes
     * straight back to the player.
     */
    private void show(Player player, Inventory inventory) {
        player.openInventory(inventory);
        if (player.getOpenInventory().getTopInventory() == inventory) open.put(player.getUniqueId(), inventory);
        else endSession(player, inventory);
    }

    /**
     * Menus are switched on the next tick, never inside the click, and only while the menu that
     * was clicked is still the one on top: a menu closed in between has already returned its item.
     */
    private void later(Player player, Inventory expected, Runnable action) {
        TheosisScheduler.entity(plugin, player, () -> {
            if (player.isOnline() && player.getOpenInventory().getTopInventory() == expected) action.run();
        });
    }

    // ---------- menus: clicks ----------

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        InventoryHolder holder = InventoryAccess.readOnlyHolder(top);
        if (!isChiselMenu(holder)) return;
        InventoryAction action = event.getAction();
        // These gather or create stacks across arbitrary slots, menu buttons included.
        if (action == InventoryAction.COLLECT_TO_CURSOR || action == InventoryAction.CLONE_STACK
                || action == InventoryAction.UNKNOWN) {
            event.setCancelled(true);
            return;
        }
        int raw = event.getRawSlot();
        if (raw < 0) return;
        boolean bottom = raw >= top.getSize();
        // Plain clicks in the player's own inventory stay vanilla. Shift-clicks from it would
        // stack onto menu panes, so each menu routes them by hand.
        if (bottom && !event.isShiftClick()) return;
        switch (holder) {
            case ChiselArcaneMainHolder main -> mainClick(event, player, main, top, bottom);
            case ChiselArcaneDepositHolder deposit -> depositClick(event, player, deposit, top, bottom);
            case ChiselArcanePerkOpsHolder perkOps -> perkOpsClick(event, player, perkOps, top, bottom);
            case ChiselArcaneInscribeHolder inscribe -> inscribeClick(event, player, inscribe, top, bottom);
            case ChiselArcaneAwakeningHolder awakening -> awakeningClick(event, player, awakening, top, bottom);
            default -> {}
        }
    }

    private void mainClick(InventoryClickEvent event, Player player, ChiselArcaneMainHolder holder,
                           Inventory top, boolean bottom) {
        event.setCancelled(true);
        String locale = player.getLocale();
        if (bottom) {
            // A shift-click selects one item of the stack when the item slot is free.
            ItemStack source = event.getCurrentItem();
            if (holder.selectedItem != null || empty(source)) return;
            event.setCurrentItem(amount(source, source.getAmount() - 1));
            select(player, holder, top, amount(source, 1));
            return;
        }
        // The balance can change from other sessions, so every click shows it afresh.
        ChiselArcaneGui.refreshResonance(top, service.getResonance(player.getUniqueId()), lang, locale);
        int raw = event.getRawSlot();
        if (raw == ChiselArcaneGui.mainSlot(top, ChiselArcaneGui.SLOT_ITEM)) {
            itemSlotClick(player, holder, top);
        } else if (raw == ChiselArcaneGui.mainSlot(top, ChiselArcaneGui.SLOT_DEPOSIT)) {
            later(player, top, () -> {
                ItemStack item = handOver(holder, top);
                openDeposit(player, item);
            });
        } else if (raw == ChiselArcaneGui.mainSlot(top, ChiselArcaneGui.SLOT_PERKS)) {
            ItemStack item = holder.selectedItem;
            if (item == null) {
                fail(player, ChiselArcaneLang.NO_ITEM);
            } else if (service.itemService().getRarity(item) == null) {
                fail(player, ChiselArcaneLang.ITEM_NO_RARITY);
            } else if (service.itemService().getPerks(item).isEmpty()) {
                fail(player, ChiselArcaneLang.NO_PERKS);
            } else {
                later(player, top, () -> openPerkOps(player, handOver(holder, top)));
            }
        } else if (raw == ChiselArcaneGui.mainSlot(top, ChiselArcaneGui.SLOT_INSCRIBE)) {
            ItemStack item = holder.selectedItem;
            if (item == null) {
                fail(player, ChiselArcaneLang.NO_ITEM);
            } else if (service.awakening().isEligible(item)) {
                // An item without rarity gets the awakening in place of inscribe, as the button shows.
                later(player, top, () -> openAwakening(player, handOver(holder, top)));
            } else if (canInscribe(player, item)) {
                later(player, top, () -> openInscribe(player, handOver(holder, top), false));
            }
        }
    }

    /**
     * The item slot takes one item from the cursor, or gives the selected item back to an empty
     * cursor.
     */
    private void itemSlotClick(Player player, ChiselArcaneMainHolder holder, Inventory top) {
        ItemStack cursor = player.getItemOnCursor();
        if (holder.selectedItem == null) {
            if (empty(cursor)) return;
            player.setItemOnCursor(amount(cursor, cursor.getAmount() - 1));
            select(player, holder, top, amount(cursor, 1));
        } else if (empty(cursor)) {
            player.setItemOnCursor(holder.selectedItem);
            holder.selectedItem = null;
            String locale = player.getLocale();
            top.setItem(ChiselArcaneGui.mainSlot(top, ChiselArcaneGui.SLOT_ITEM), ChiselArcaneGui.named(
                    Material.GRAY_STAINED_GLASS_PANE, LangService.color(lang.tr(locale, ChiselArcaneLang.ITEM_SLOT_NAME)), null));
            ChiselArcaneGui.refreshMainAction(top, null, service, lang, locale);
        }
    }

    private void select(Player player, ChiselArcaneMainHolder holder, Inventory top, ItemStack item) {
        holder.selectedItem = item;
        top.setItem(ChiselArcaneGui.mainSlot(top, ChiselArcaneGui.SLOT_ITEM), item);
        ChiselArcaneGui.refreshMainAction(top, item, service, lang, player.getLocale());
    }

    /**
     * Marks the main menu as navigating and takes its item out, for the next menu to carry.
     */
    private static ItemStack handOver(ChiselArcaneMainHolder holder, Inventory top) {
        holder.navigating = true;
        ItemStack item = holder.selectedItem;
        holder.selectedItem = null;
        top.setItem(ChiselArcaneGui.mainSlot(top, ChiselArcaneGui.SLOT_ITEM), null);
        return item;
    }

    private void depositClick(InventoryClickEvent event, Player player, ChiselArcaneDepositHolder holder,
                              Inventory top, boolean bottom) {
        String locale = player.getLocale();
        int raw = event.getRawSlot();
        if (bottom) {
            event.setCancelled(true);
            ItemStack source = event.getCurrentItem();
            if (empty(source)) return;
            if (service.depositValue(source) < 0) {
                fail(player, ChiselArcaneLang.DEPOSIT_NOT_VALID);
                return;
            }
            for (int slot = 0; slot < ChiselArcaneGui.DEPOSIT_BACK; slot++) {
                if (!empty(top.getItem(slot))) continue;
                top.setItem(slot, source.clone());
                event.setCurrentItem(null);
                break;
            }
            ChiselArcaneGui.refreshDeposit(top, service, lang, locale);
            return;
        }
        if (raw < ChiselArcaneGui.DEPOSIT_BACK) {
            // Number-key swaps would bring in an item that was never checked.
            if (event.getAction() == InventoryAction.HOTBAR_SWAP || event.getAction() == InventoryAction.HOTBAR_MOVE_AND_READD) {
                event.setCancelled(true);
                return;
            }
            ItemStack cursor = player.getItemOnCursor();
            if (!empty(cursor) && service.depositValue(cursor) < 0) {
                event.setCancelled(true);
                fail(player, ChiselArcaneLang.DEPOSIT_NOT_VALID);
                return;
            }
            // Vanilla moves the item; the preview follows on the next tick.
            refreshDepositLater(player, top);
            return;
        }
        event.setCancelled(true);
        if (raw == ChiselArcaneGui.DEPOSIT_BACK) {
            later(player, top, () -> {
                holder.navigating = true;
                openMain(player, holder.selectedItem);
            });
        } else if (raw == ChiselArcaneGui.DEPOSIT_CONFIRM && confirmDeposit(player, top)) {
            // Back to the main menu, which shows the new balance. Anything not taken goes back
            // to the player when this menu closes.
            later(player, top, () -> {
                holder.navigating = true;
                openMain(player, holder.selectedItem);
            });
        }
    }

    /**
     * Each item is offered one at a time. One the storage takes nothing for (full, or worth no
     * points) stays in its slot and is returned when the menu closes.
     */
    private boolean confirmDeposit(Player player, Inventory top) {
        UUID id = player.getUniqueId();
        long gained = 0;
        boolean any = false;
        for (int slot = 0; slot < ChiselArcaneGui.DEPOSIT_BACK; slot++) {
            ItemStack stack = top.getItem(slot);
            if (empty(stack)) continue;
            any = true;
            int taken = 0;
            while (taken < stack.getAmount()) {
                long added = service.deposit(id, amount(stack, 1));
                if (added <= 0) break;
                gained += added;
                taken++;
            }
            top.setItem(slot, amount(stack, stack.getAmount() - taken));
        }
        if (!any) {
            fail(player, ChiselArcaneLang.DEPOSIT_EMPTY);
            return false;
        }
        if (gained <= 0) {
            fail(player, ChiselArcaneLang.DEPOSIT_NOT_VALID);
            return false;
        }
        // The storage only changes its map; persisting is up to the caller.
        service.storage().save();
        player.sendMessage(lang.tr(player, ChiselArcaneLang.DEPOSIT_SUCCESS).replace("{amount}", String.valueOf(gained)));
        player.playSound(player, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.8f, 1.2f);
        return true;
    }

    private void refreshDepositLater(Player player, Inventory top) {
        TheosisScheduler.entity(plugin, player, () -> {
            if (player.isOnline() && player.getOpenInventory().getTopInventory() == top) {
                ChiselArcaneGui.refreshDeposit(top, service, lang, player.getLocale());
            }
        });
    }

    /**
     * Left-click upgrades a perk, right-click removes it, and shift with either button rerolls it.
     */
    private void perkOpsClick(InventoryClickEvent event, Player player, ChiselArcanePerkOpsHolder holder,
                              Inventory top, boolean bottom) {
        event.setCancelled(true);
        if (bottom || holder.item == null) return;
        String locale = player.getLocale();
        int raw = event.getRawSlot();
        List<PerkInstance> perks = service.itemService().getPerks(holder.item);
        if (raw < Math.min(perks.size(), 24)) {
            String perkId = perks.get(raw).perkId();
            UUID id = player.getUniqueId();
            ChiselArcaneService.OpResult result;
            String successKey;
            if (event.isShiftClick()) {
                result = service.rerollPerk(id, holder.item, perkId, locale);
                successKey = ChiselArcaneLang.REROLL_SUCCESS;
            } else if (event.isRightClick()) {
                result = service.removePerk(id, holder.item, perkId, locale);
                successKey = ChiselArcaneLang.REMOVE_SUCCESS;
            } else if (event.isLeftClick()) {
                result = service.upgradePerk(id, holder.item, perkId, locale);
                successKey = ChiselArcaneLang.UPGRADE_SUCCESS;
            } else {
                return;
            }
            report(player, result, successKey, perkId);
            ChiselArcaneGui.refreshPerkOpsView(top, service.itemService().getPerks(holder.item), service, lang, locale);
        } else if (raw == 25) {
            if (canInscribe(player, holder.item)) {
                later(player, top, () -> {
                    holder.navigating = true;
                    openInscribe(player, holder.item, true);
                });
            }
        } else if (raw == ChiselArcaneGui.PERKOPS_SIZE - 1) {
            later(player, top, () -> {
                holder.navigating = true;
                openMain(player, holder.item);
            });
        }
    }

    private void inscribeClick(InventoryClickEvent event, Player player, ChiselArcaneInscribeHolder holder,
                               Inventory top, boolean bottom) {
        event.setCancelled(true);
        if (bottom || holder.item == null) return;
        String locale = player.getLocale();
        int raw = event.getRawSlot();
        if (raw < 52) {
            // The same list the view was built from, so slot i is still perk i.
            List<PerkType> available = available(holder.item);
            if (raw >= available.size()) return;
            String perkId = available.get(raw).id();
            // A perk is inscribed at level 1; higher levels are bought with upgrades.
            ChiselArcaneService.OpResult result = service.inscribePerk(player.getUniqueId(), holder.item, perkId, 1, locale);
            report(player, result, ChiselArcaneLang.INSCRIBE_SUCCESS, perkId);
            if (result == ChiselArcaneService.OpResult.OK) {
                later(player, top, () -> {
                    holder.navigating = true;
                    openPerkOps(player, holder.item);
                });
            } else {
                ChiselArcaneGui.refreshInscribeView(top, available(holder.item), service.cost("inscribe_perk"), lang, locale);
            }
        } else if (raw == 52) {
            later(player, top, () -> {
                holder.navigating = true;
                openPerkOps(player, holder.item);
            });
        } else if (raw == 53) {
            later(player, top, () -> {
                holder.navigating = true;
                if (holder.returnToPerkOps) openPerkOps(player, holder.item);
                else openMain(player, holder.item);
            });
        }
    }

    private void awakeningClick(InventoryClickEvent event, Player player, ChiselArcaneAwakeningHolder holder,
                                Inventory top, boolean bottom) {
        event.setCancelled(true);
        String locale = player.getLocale();
        ItemAwakeningService awakening = service.awakening();
        if (bottom) {
            // A shift-click puts a dust stack into the free catalyst slot.
            ItemStack source = event.getCurrentItem();
            if (empty(source) || awakening.isCatalyst(top.getItem(ChiselArcaneGui.AWAKENING_CATALYST))) return;
            if (!awakening.isCatalyst(source)) {
                fail(player, ChiselArcaneLang.AWAKENING_INVALID_CATALYST);
                return;
            }
            top.setItem(ChiselArcaneGui.AWAKENING_CATALYST, source.clone());
            event.setCurrentItem(null);
            ChiselArcaneGui.refreshAwakening(top, service, lang, locale);
            return;
        }
        int raw = event.getRawSlot();
        if (raw == ChiselArcaneGui.AWAKENING_CATALYST) {
            catalystClick(player, top, locale);
        } else if (raw == ChiselArcaneGui.AWAKENING_CONFIRM) {
            awaken(player, holder, top, locale);
        } else if (raw == ChiselArcaneGui.AWAKENING_BACK) {
            later(player, top, () -> {
                holder.navigating = true;
                openMain(player, holder.item);
            });
        }
    }

    /**
     * The catalyst slot takes a dust stack from the cursor, swaps it with the one there, or hands
     * the one there back to an empty cursor.
     */
    private void catalystClick(Player player, Inventory top, String locale) {
        ItemAwakeningService awakening = service.awakening();
        ItemStack cursor = player.getItemOnCursor();
        ItemStack present = top.getItem(ChiselArcaneGui.AWAKENING_CATALYST);
        boolean hasCatalyst = awakening.isCatalyst(present);
        if (empty(cursor)) {
            if (!hasCatalyst) return;
            player.setItemOnCursor(present);
            ChiselArcaneGui.resetAwakeningCatalyst(top, lang, locale);
        } else if (!awakening.isCatalyst(cursor)) {
            fail(player, ChiselArcaneLang.AWAKENING_INVALID_CATALYST);
            return;
        } else {
            top.setItem(ChiselArcaneGui.AWAKENING_CATALYST, cursor.clone());
            player.setItemOnCursor(hasCatalyst ? present : null);
        }
        ChiselArcaneGui.refreshAwakening(top, service, lang, locale);
    }

    private void awaken(Player player, ChiselArcaneAwakeningHolder holder, Inventory top, String locale) {
        if (holder.item == null) return;
        ItemAwakeningService awakening = service.awakening();
        ItemStack catalyst = top.getItem(ChiselArcaneGui.AWAKENING_CATALYST);
        // The placeholder dye is not a catalyst; without dust the NO_DUST profile applies.
        if (!awakening.isCatalyst(catalyst)) catalyst = null;
        boolean creative = player.getGameMode() == GameMode.CREATIVE;
        int cost = awakening.profile(catalyst).levelCost();
        if (!creative && player.getLevel() < cost) {
            fail(player, ChiselArcaneLang.AWAKENING_NOT_ENOUGH_XP, "{cost}", String.valueOf(cost));
            return;
        }
        ItemAwakeningService.AwakeningResult result = awakening.awaken(holder.item, catalyst, locale);
        switch (result.result()) {
            case OK -> {}
            case INVALID_ITEM -> {
                fail(player, ChiselArcaneLang.AWAKENING_INVALID_ITEM);
                return;
            }
            case INVALID_CATALYST -> {
                fail(player, ChiselArcaneLang.AWAKENING_INVALID_CATALYST);
                return;
            }
            case NO_RARITY, GENERATION_FAILED -> {
                fail(player, ChiselArcaneLang.AWAKENING_FAILED);
                return;
            }
        }
        if (!creative) player.setLevel(Math.max(0, player.getLevel() - result.levelCost()));
        if (catalyst != null) {
            // One dust is used; the rest stays in the slot.
            if (catalyst.getAmount() > 1) top.setItem(ChiselArcaneGui.AWAKENING_CATALYST, amount(catalyst, catalyst.getAmount() - 1));
            else ChiselArcaneGui.resetAwakeningCatalyst(top, lang, locale);
        }
        // The output is a single item; any further items of the source stack go back unchanged.
        ItemStack source = holder.item;
        holder.item = result.output();
        if (source.getAmount() > 1) give(player, amount(source, source.getAmount() - 1));
        player.sendMessage(lang.tr(player, ChiselArcaneLang.AWAKENING_SUCCESS)
                .replace("{rarity}", result.rarity() == null ? "" : result.rarity().name()));
        player.playSound(player, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1.0f, 1.0f);
        // The awakened item now has a rarity, so the main menu offers inscribing it.
        later(player, top, () -> {
            holder.navigating = true;
            openMain(player, holder.item);
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        InventoryHolder holder = InventoryAccess.readOnlyHolder(top);
        if (!isChiselMenu(holder) || !(event.getWhoClicked() instanceof Player player)) return;
        boolean touchesTop = false;
        for (int slot : event.getRawSlots()) {
            if (slot >= top.getSize()) continue;
            touchesTop = true;
            // Only the deposit slots take dragged items, and only items that can be deposited.
            if (!(holder instanceof ChiselArcaneDepositHolder) || slot >= ChiselArcaneGui.DEPOSIT_BACK) {
                event.setCancelled(true);
                return;
            }
        }
        if (!touchesTop) return;
        if (service.depositValue(event.getOldCursor()) < 0) {
            event.setCancelled(true);
            fail(player, ChiselArcaneLang.DEPOSIT_NOT_VALID);
            return;
        }
        refreshDepositLater(player, top);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player player) endSession(player, event.getInventory());
    }

    /**
     * Hands back what a menu holds: deposit slots and catalysts always, the worked item unless the
     * menu passed it on. Every reference is cleared, so a second call returns nothing.
     */
    private void endSession(Player player, Inventory inventory) {
        InventoryHolder holder = InventoryAccess.readOnlyHolder(inventory);
        switch (holder) {
            case ChiselArcaneMainHolder main -> {
                if (!main.navigating) give(player, main.selectedItem);
                main.selectedItem = null;
                inventory.setItem(ChiselArcaneGui.mainSlot(inventory, ChiselArcaneGui.SLOT_ITEM), null);
            }
            case ChiselArcaneDepositHolder deposit -> {
                for (int slot = 0; slot < ChiselArcaneGui.DEPOSIT_BACK; slot++) {
                    give(player, inventory.getItem(slot));
                    inventory.setItem(slot, null);
                }
                if (!deposit.navigating) give(player, deposit.selectedItem);
                deposit.selectedItem = null;
            }
            case ChiselArcanePerkOpsHolder perkOps -> {
                if (!perkOps.navigating) give(player, perkOps.item);
                perkOps.item = null;
            }
            case ChiselArcaneInscribeHolder inscribe -> {
                if (!inscribe.navigating) give(player, inscribe.item);
                inscribe.item = null;
            }
            case ChiselArcaneAwakeningHolder awakening -> {
                ItemStack catalyst = inventory.getItem(ChiselArcaneGui.AWAKENING_CATALYST);
                if (service.awakening().isCatalyst(catalyst)) give(player, catalyst);
                inventory.setItem(ChiselArcaneGui.AWAKENING_CATALYST, null);
                if (!awakening.navigating) give(player, awakening.item);
                awakening.item = null;
            }
            case null, default -> {
                return;
            }
        }
        open.remove(player.getUniqueId(), inventory);
    }

    // ---------- helpers ----------

    private boolean canInscribe(Player player, ItemStack item) {
        Rarity rarity = service.itemService().getRarity(item);
        if (rarity == null) {
            fail(player, ChiselArcaneLang.ITEM_NO_RARITY);
            return false;
        }
        if (service.itemService().getPerks(item).size() >= service.maxPerkSlots(rarity)) {
            fail(player, ChiselArcaneLang.MAX_PERKS_REACHED);
            return false;
        }
        if (available(item).isEmpty()) {
            fail(player, ChiselArcaneLang.NO_COMPATIBLE_PERKS);
            return false;
        }
        return true;
    }

    private List<PerkType> available(ItemStack item) {
        return service.compatiblePerks(item, service.itemService().getRarity(item), ItemCategory.resolve(item), null);
    }

    /**
     * This switch has no default, so a new OpResult does not compile until it has a message here.
     */
    private void report(Player player, ChiselArcaneService.OpResult result, String successKey, String perkId) {
        String key = switch (result) {
            case OK -> successKey;
            case NOT_ENOUGH_RESONANCE -> ChiselArcaneLang.NOT_ENOUGH_RESONANCE;
            case NO_ITEM -> ChiselArcaneLang.NO_ITEM;
            case NO_PERKS -> ChiselArcaneLang.NO_PERKS;
            case MAX_LEVEL -> ChiselArcaneLang.PERK_AT_MAX_LEVEL;
            case INVALID_PERK -> ChiselArcaneLang.INVALID_PERK;
            case PERK_NOT_COMPATIBLE -> ChiselArcaneLang.PERK_NOT_COMPATIBLE;
            case MAX_PERKS_REACHED -> ChiselArcaneLang.MAX_PERKS_REACHED;
            case ALREADY_HAS_PERK -> ChiselArcaneLang.ALREADY_HAS_PERK;
            case NO_COMPATIBLE_PERKS -> ChiselArcaneLang.NO_COMPATIBLE_PERKS;
        };
        player.sendMessage(lang.tr(player, key).replace("{perk}", perkId));
        if (result == ChiselArcaneService.OpResult.OK) {
            // Resonance was spent, and the storage does not persist changes on its own.
            service.storage().save();
            player.playSound(player, Sound.BLOCK_ENCHANTMENT_TABLE_USE, 0.8f, 1.1f);
        } else {
            player.playSound(player, Sound.ENTITY_VILLAGER_NO, 0.7f, 1.0f);
        }
    }

    private void fail(Player player, String key) {
        fail(player, key, null, null);
    }

    private void fail(Player player, String key, String placeholder, String value) {
        String text = lang.tr(player, key);
        player.sendMessage(placeholder == null ? text : text.replace(placeholder, value));
        player.playSound(player, Sound.ENTITY_VILLAGER_NO, 0.7f, 1.0f);
    }

    /**
     * What does not fit in the player's inventory is dropped at their feet.
     */
    private static void give(Player player, ItemStack stack) {
        if (empty(stack)) return;
        for (ItemStack rest : player.getInventory().addItem(stack.clone()).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), rest);
        }
    }

    private static boolean isChiselMenu(InventoryHolder holder) {
        return holder instanceof ChiselArcaneMainHolder
                || holder instanceof ChiselArcaneDepositHolder
                || holder instanceof ChiselArcanePerkOpsHolder
                || holder instanceof ChiselArcaneInscribeHolder
                || holder instanceof ChiselArcaneAwakeningHolder;
    }

    private static boolean empty(ItemStack stack) {
        return stack == null || stack.getType().isAir() || stack.getAmount() <= 0;
    }

    /**
     * A copy with the given amount, or null when nothing is left.
     */
    private static ItemStack amount(ItemStack stack, int amount) {
        if (amount <= 0) return null;
        ItemStack copy = stack.clone();
        copy.setAmount(amount);
        return copy;
    }

    private boolean isChisel(Block block) {
        return block.getType() == Material.STONECUTTER && placed.contains(key(block));
    }

    /**
     * The format ChiselArcaneVisuals.Position.parse reads: "worldUUID:x:y:z".
     */
    private static String key(Block block) {
        return block.getWorld().getUID() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();
    }

    // ---------- persistence ----------

    private void load() {
        placed.clear();
        if (!file.exists()) return;
        placed.addAll(YamlConfiguration.loadConfiguration(file).getStringList("blocks"));
    }

    /**
     * Same drain as ChiselArcaneStorage: the dirty flag is set before the CAS, so at most one async
     * writer runs and a change made during a write forces one more pass.
     */
    private void save() {
        saveDirty.set(true);
        if (saveRunning.compareAndSet(false, true)) {
            TheosisScheduler.async(plugin, this::drainSaves);
        }
    }

    private void drainSaves() {
        try {
            do {
                saveDirty.set(false);
                writeSnapshot();
            } while (saveDirty.get());
        } finally {
            saveRunning.set(false);
            if (saveDirty.get()) save();
        }
    }

    /**
     * Synchronized so the shutdown flush and an async drain never write the file at the same time.
     */
    private synchronized void writeSnapshot() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("blocks", new ArrayList<>(placed));
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            yaml.save(file);
        } catch (IOException exception) {
            plugin.getLogger().severe("[ChiselArcane] Error guardando chisel_arcane_blocks.yml: " + exception.getMessage());
        }
    }
}
