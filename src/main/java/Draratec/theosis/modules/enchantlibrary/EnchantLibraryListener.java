/*
 * Listens for Bukkit events around enchant library blocks and routes them through
 * EnchantLibraryService and EnchantLibraryGui. Placing or breaking a library item or a shelf
 * schedules a check one tick later on the library blocks next to it. A library whose shelf
 * structure becomes valid is marked ready and plays an awaken animation once. Right-clicking a
 * library opens its menu, and clicks in the menu become book deposits, withdrawals, paging or
 * access changes. Pistons, item transfers and direct opening of the library's own container are
 * cancelled, so the library's contents change only through this menu.
 */
package draratec.theosis.modules.enchantlibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import draratec.theosis.compat.BedrockPlayerSupport;
import draratec.theosis.config.LangService;
import draratec.theosis.util.InventoryAccess;
import draratec.theosis.util.TheosisScheduler;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.TranslatableComponent;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class EnchantLibraryListener implements Listener {

    private final EnchantLibraryService service;
    private final EnchantLibraryGui gui;
    private final LangService lang;

    public EnchantLibraryListener(EnchantLibraryService service, EnchantLibraryGui gui, LangService lang) {
        this.service = service;
        this.gui = gui;
        this.lang = lang;
    }

    /**
     * Placing an ordinary shelf only rechecks the libraries around it. Placing a library item
     * binds it to the new block. If bindPlacedBlock returns null, the placement still goes ahead
     * but no message, refresh or structure check follows.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        ItemStack item = e.getItemInHand();
        if (!service.isLibraryItem(item)) {
            if (isLibraryShelfMaterial(e.getBlockPlaced().getType())) {
                scheduleStructureActivationCheck(e.getBlockPlaced(), e.getPlayer());
            }
            return;
        }

        String id = service.bindPlacedBlock(e.getBlockPlaced(), item, e.getPlayer());
        if (id != null) {
            service.refreshVisuals(id);
            e.getPlayer().sendMessage(lang.tr(e.getPlayer(), "enchant_library.messages.placed"));
            scheduleStructureActivationCheck(e.getBlockPlaced(), e.getPlayer());
        }
    }

    /**
     * Each branch after a library id is found cancels the event, so the block's own vanilla
     * right-click behaviour never runs for a library.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        // A null hand is let through, and only an off-hand event is dropped, so a single
        // right-click does not open the menu twice.
        if (e.getHand() != null && e.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Block clicked = e.getClickedBlock();
        if (clicked == null) {
            return;
        }

        // The clicked block may be the library block or a block the service ties to a library. Any
        // other block has no id and is left to vanilla.
        String id = service.libraryIdFromRelatedBlock(clicked);
        if (id == null) {
            return;
        }

        Player player = e.getPlayer();
        EnchantLibraryStorage.LibraryData data = service.data(id);
        if (data == null) {
            player.sendMessage(lang.tr(player, "enchant_library.messages.missing_library"));
            e.setCancelled(true);
            return;
        }

        // The checks run in order: stored data, then structure, then access. A player who lacks
        // access at an invalid library sees the invalid_structure message.
        if (!service.isStructureValid(id)) {
            player.sendMessage(lang.tr(player, "enchant_library.messages.invalid_structure"));
            e.setCancelled(true);
            return;
        }

        if (!service.canUse(player, data)) {
            player.sendMessage(lang.tr(player, "enchant_library.messages.no_access"));
            e.setCancelled(true);
            return;
        }

        e.setCancelled(true);
        gui.openMain(player, id, 0);
    }

    /**
     * Breaking a shelf only clears ready marks, so breaking never plays the animation. Breaking a
     * library block replaces its normal drops with an item made by createDroppedLibraryItem.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        Block block = e.getBlock();
        if (!service.isLibraryBlock(block)) {
            if (isLibraryShelfMaterial(block.getType())) {
                scheduleStructureStateRefresh(block);
            }
            return;
        }

        String id = service.libraryIdFromBlock(block);
        EnchantLibraryStorage.LibraryData data = service.data(id);
        // With no stored data the block still breaks, but it drops nothing at all.
        if (data == null) {
            e.setDropItems(false);
            return;
        }

        if (!service.canBreak(e.getPlayer(), data)) {
            e.setCancelled(true);
            e.getPlayer().sendMessage(lang.tr(e.getPlayer(), "enchant_library.messages.only_owner_break"));
            return;
        }

        e.setDropItems(false);
        e.setExpToDrop(0);

        // The dropped item goes straight into the breaker's inventory, and whatever does not fit
        // drops at the block's location.
        ItemStack linkedBarrel = service.createDroppedLibraryItem(id);
        java.util.Map<Integer, ItemStack> leftover = e.getPlayer().getInventory().addItem(linkedBarrel);
        if (!leftover.isEmpty()) {
            for (ItemStack rest : leftover.values()) {
                if (rest != null && !rest.getType().isAir()) {
                    block.getWorld().dropItemNaturally(block.getLocation(), rest);
                }
            }
        }
    }

    /**
     * The check runs one tick later, so it sees the world after this event has finished. The ready
     * mark makes the animation play only on the change from invalid to valid. A library that is
     * already valid and marked is skipped, and one that has turned invalid loses its mark.
     */
    private void scheduleStructureActivationCheck(Block changed, Player player) {
        TheosisScheduler.regionLater(service.plugin(), changed.getLocation(), () -> {
            for (Block barrel : nearbyLibraryBarrels(changed)) {
                boolean valid = service.isStructureValid(barrel);
                if (!valid) {
                    service.setStructureReadyMarked(barrel, false);
                    continue;
                }

                if (service.isStructureReadyMarked(barrel)) {
                    continue;
                }

                service.setStructureReadyMarked(barrel, true);
                String id = service.libraryIdFromBlock(barrel);
                if (id != null) {
                    service.refreshVisuals(id);
                }
                playLibraryAwakenAnimation(barrel, player);
            }
        }, 1L);
    }

    /**
     * This only clears marks. A library that becomes valid again is marked and animated only
     * through scheduleStructureActivationCheck.
     */
    private void scheduleStructureStateRefresh(Block changed) {
        TheosisScheduler.regionLater(service.plugin(), changed.getLocation(), () -> {
            for (Block barrel : nearbyLibraryBarrels(changed)) {
                if (!service.isStructureValid(barrel)) {
                    service.setStructureReadyMarked(barrel, false);
                }
            }
        }, 1L);
    }

    /**
     * Scans the 3x3x3 cube around the changed block, the block itself included, so at most 27
     * candidates. Because the centre counts, placing a library item checks that same library.
     */
    private List<Block> nearbyLibraryBarrels(Block center) {
        if (center == null) {
            return List.of();
        }

        List<Block> out = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Block nearby = center.getRelative(dx, dy, dz);
                    if (service.isLibraryBlock(nearby)) {
                        out.add(nearby);
                    }
                }
            }
        }
        return out;
    }

    /**
     * The sound effects play at once. Then a ring of particles grows and rises while the structure
     * stays valid, and a final burst follows 32 ticks later.
     */
    private void playLibraryAwakenAnimation(Block barrel, Player player) {
        // The effect centre is the middle of the block, three quarters of the way up.
        Location center = barrel.getLocation().add(0.5, 0.75, 0.5);

        barrel.getWorld().playSound(center, Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1.1f, 0.65f);
        barrel.getWorld().playSound(center, Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.8f, 1.45f);
        barrel.getWorld().playSound(center, Sound.ENTITY_ILLUSIONER_CAST_SPELL, 0.7f, 1.25f);

        // A one-element array lets the timer lambda keep and change its frame counter between
        // runs.
        int[] animationTick = {0};
        TheosisScheduler.regionTimer(service.plugin(), barrel.getLocation(), task -> {
            int tick = animationTick[0];
            // The counter goes 0, 2, 4 … 28, which makes 15 frames. The run after 28 cancels the
            // task, as does losing the library block or its valid structure.
            if (tick > 28 || !service.isLibraryBlock(barrel) || !service.isStructureValid(barrel)) {
                task.cancel();
                return;
            }

            // The ring grows from radius 0.55 to 0.55 + 28 × 0.035 = 1.53 and rises from 0.2 to
            // 0.2 + 28 × 0.045 = 1.46 above the centre.
            double radius = 0.55 + tick * 0.035;
            double y = 0.2 + tick * 0.045;
            int points = 18;
            for (int i = 0; i < points; i++) {
                // There are 18 points, 20 degrees apart. The whole ring turns by 0.32 radians per
                // counter step, which is 0.64 per frame.
                double angle = (Math.PI * 2.0 * i / points) + tick * 0.32;
                double x = Math.cos(angle) * radius;
                double z = Math.sin(angle) * radius;
                barrel.getWorld().spawnParticle(Particle.ENCHANT, center.clone().add(x, y, z), 1, 0, 0, 0, 0);
                // Points 0, 3, 6, 9, 12 and 15 add six witch particles per frame on a ring at 70%
                // of the radius, slightly higher.
                if (i % 3 == 0) {
                    barrel.getWorld().spawnParticle(Particle.WITCH, center.clone().add(x * 0.7, y + 0.1, z * 0.7), 1, 0.02, 0.02, 0.02, 0.0);
                }
            }

            // Among the even counter values only 0, 14 and 28 are multiples of 7. The chime
            // therefore sounds three times, at pitches 0.9, 1.25 and 1.6.
            if (tick % 7 == 0) {
                barrel.getWorld().playSound(center, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.55f, 0.9f + tick * 0.025f);
            }
            animationTick[0] = tick + 2;
        }, 1L, 2L);

        // The burst at 32 ticks comes after the timer's last frame. It still checks that the
        // library is intact, because the timer may have stopped early.
        TheosisScheduler.regionLater(service.plugin(), barrel.getLocation(), () -> {
            if (!service.isLibraryBlock(barrel) || !service.isStructureValid(barrel)) {
                return;
            }
            barrel.getWorld().spawnParticle(Particle.END_ROD, center.clone().add(0, 1.35, 0), 42, 0.75, 0.45, 0.75, 0.02);
            barrel.getWorld().spawnParticle(Particle.ENCHANTED_HIT, center.clone().add(0, 1.0, 0), 60, 0.9, 0.55, 0.9, 0.08);
            barrel.getWorld().playSound(center, Sound.BLOCK_BEACON_ACTIVATE, 0.65f, 1.55f);
            if (player != null) {
                // The player's sound is scheduled through TheosisScheduler.entity. It checks
                // isOnline again, since the player may have left during the 32 ticks.
                TheosisScheduler.entity(service.plugin(), player, () -> {
                    if (player.isOnline()) {
                        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.35f, 1.8f);
                    }
                });
            }
        }, 32L);
    }

    /**
     * A chiseled bookshelf always counts as a shelf. A plain bookshelf counts only while the
     * config flag is true, and a missing flag defaults to true.
     */
    private boolean isLibraryShelfMaterial(Material material) {
        if (material == Material.CHISELED_BOOKSHELF) {
            return true;
        }
        return material == Material.BOOKSHELF
                && service.plugin().getConfig().getBoolean("enchant_library.allow_bookshelf_and_chiseled_bookshelf", true);
    }

    /**
     * If any block the piston would push is a library block, the whole push is cancelled, so a
     * library is never moved away from where it was bound.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent e) {
        for (Block block : e.getBlocks()) {
            if (service.isLibraryBlock(block)) {
                e.setCancelled(true);
                return;
            }
        }
    }

    /**
     * The same rule applies to blocks a sticky piston would pull back.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent e) {
        for (Block block : e.getBlocks()) {
            if (service.isLibraryBlock(block)) {
                e.setCancelled(true);
                return;
            }
        }
    }

    /**
     * The library block's own container never opens, so its contents can only be reached through
     * the library menu.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent e) {
        if (service.isLibraryContainer(e.getInventory())) {
            e.setCancelled(true);
        }
    }

    /**
     * Blocks automated transfers such as hoppers in either direction, whether the library
     * container is the source or the destination.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMoveItem(InventoryMoveItemEvent e) {
        if (service.isLibraryContainer(e.getSource()) || service.isLibraryContainer(e.getDestination())) {
            e.setCancelled(true);
        }
    }

    /**
     * Any drag is cancelled while a library menu is the top inventory, even a drag that stays in
     * the player's own inventory.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent e) {
        InventoryHolder holder = InventoryAccess.readOnlyHolder(e.getView().getTopInventory());
        if (service.isEnchantLibraryGUI(holder)) {
            e.setCancelled(true);
        }
    }

    /**
     * This handler has no ignoreCancelled, so it runs even if another listener cancelled the
     * click. It cancels every click in a library menu before routing it.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onGuiClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) {
            return;
        }

        Inventory top = e.getView().getTopInventory();
        InventoryHolder holder = InventoryAccess.readOnlyHolder(top);
        if (!service.isEnchantLibraryGUI(holder)) {
            return;
        }
        e.setCancelled(true);

        // A MainHolder with a selected enchantment is the level picker drawn in the main menu,
        // which uses back slot 49. A LevelHolder menu uses back slot 22.
        if (holder instanceof EnchantLibraryGui.MainHolder mainHolder) {
            String selected = mainHolder.selectedEnchant;
            if (selected != null) {
                // While levels are shown in the main menu, clicks in the player's own inventory
                // are ignored, so they cannot trigger a deposit.
                if (e.getClickedInventory() != top) {
                    return;
                }
                handleLevelClick(player, mainHolder.libraryId, e, 49,
                        () -> gui.showBedrockMain(player, mainHolder),
                        () -> gui.showBedrockLevels(player, mainHolder, selected));
                return;
            }
            handleMainClick(player, mainHolder, e);
            return;
        }

        if (holder instanceof EnchantLibraryGui.AccessHolder accessHolder) {
            handleAccessClick(player, accessHolder, e);
            return;
        }

        if (holder instanceof EnchantLibraryGui.LevelHolder levelHolder) {
            handleLevelClick(player, levelHolder.libraryId, e, 22,
                    () -> gui.openMain(player, levelHolder.libraryId, 0),
                    () -> gui.openLevels(player, levelHolder.libraryId, levelHolder.enchantKey));
        }
    }

    /**
     * A click in the player's inventory deposits one book. A click in the menu is a control button
     * or an enchantment entry.
     */
    private void handleMainClick(Player player, EnchantLibraryGui.MainHolder holder, InventoryClickEvent e) {
        if (e.getClickedInventory() == e.getView().getBottomInventory()) {
            ItemStack current = e.getCurrentItem();
            if (current == null || current.getType() != Material.ENCHANTED_BOOK) {
                return;
            }

            EnchantLibraryStorage.LibraryData data = service.data(holder.libraryId);
            if (data == null) {
                player.closeInventory();
                return;
            }
            if (!service.canUse(player, data)) {
                player.sendMessage(lang.tr(player, "enchant_library.messages.no_access"));
                player.playSound(player, Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
                return;
            }

            // Only a copy of one book is deposited. The stack is reduced afterwards, and only if
            // the deposit succeeded.
            ItemStack oneBook = current.clone();
            oneBook.setAmount(1);
            EnchantLibraryService.DepositResult result = service.deposit(player, holder.libraryId, oneBook);
            if (!result.success) {
                player.sendMessage(lang.tr(player, result.messageKey));
                player.playSound(player, Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
                return;
            }

            // e.getSlot() is the index in the player's inventory here. Because the click is
            // cancelled, the stack is read again from that slot and reduced by one, or the slot is
            // cleared when a single book was left.
            int slot = e.getSlot();
            ItemStack real = player.getInventory().getItem(slot);
            if (real != null && real.getType() == Material.ENCHANTED_BOOK) {
                if (real.getAmount() <= 1) {
                    player.getInventory().setItem(slot, null);
                } else {
                    real.setAmount(real.getAmount() - 1);
                    player.getInventory().setItem(slot, real);
                }
            }

            sendSuccessWithLocalizedEnchant(player, "enchant_library.messages.deposit_success",
                    result.enchantKey, String.valueOf(result.level), null);
            player.playSound(player, Sound.BLOCK_ENCHANTMENT_TABLE_USE, 0.7f, 1.15f);
            // The menu is reopened in a deferred task, after this click has been handled, so it
            // shows the new point totals. The task does nothing if the player has logged off.
            TheosisScheduler.entity(service.plugin(), player, () -> {
                if (!player.isOnline()) {
                    return;
                }
                gui.openMain(player, holder.libraryId, holder.page);
                player.updateInventory();
            });
            return;
        }

        // In this menu raw 49 closes it, 45 goes back a page (never below 0) and 53 goes forward a
        // page. Raw 8 opens access management, which only the owner can use.
        int raw = e.getRawSlot();
        if (raw == 49) {
            player.closeInventory();
            return;
        }
        if (raw == 45) {
            gui.openMain(player, holder.libraryId, Math.max(0, holder.page - 1));
            return;
        }
        if (raw == 53) {
            gui.openMain(player, holder.libraryId, holder.page + 1);
            return;
        }
        if (raw == 8) {
            EnchantLibraryStorage.LibraryData data = service.data(holder.libraryId);
            if (data == null || !data.isOwner(player.getUniqueId())) {
                player.sendMessage(lang.tr(player, "enchant_library.messages.only_owner_manage"));
                return;
            }
            gui.openAccess(player, holder.libraryId, 0);
            return;
        }

        ItemStack clicked = e.getCurrentItem();
        if (clicked == null || clicked.getType().isAir() || clicked.getItemMeta() == null) {
            return;
        }

        // Only items that carry the GUI enchantment tag count as enchantment entries, so filler
        // items and decoration do nothing.
        String enchantKey = clicked.getItemMeta().getPersistentDataContainer().get(service.guiEnchantKey(), PersistentDataType.STRING);
        if (enchantKey == null || enchantKey.isBlank()) {
            return;
        }

        // Bedrock players always get the level picker. For Java players a right or shift-right
        // click opens it, and any other click withdraws at once.
        if (BedrockPlayerSupport.isBedrock(player)) {
            gui.showBedrockLevels(player, holder, enchantKey);
            return;
        }

        ClickType click = e.getClick();
        if (click == ClickType.RIGHT || click == ClickType.SHIFT_RIGHT) {
            gui.openLevels(player, holder.libraryId, enchantKey);
            return;
        }

        EnchantLibraryStorage.LibraryData data = service.data(holder.libraryId);
        if (data == null) {
            return;
        }

        // Negative stored points are treated as 0. maxCraftableLevel then gives the highest level
        // those points pay for, and 0 or less means nothing can be made.
        int points = Math.max(0, data.points.getOrDefault(enchantKey, 0));
        int highest = service.maxCraftableLevel(enchantKey, points);
        if (highest <= 0) {
            player.sendMessage(lang.tr(player, "enchant_library.messages.not_enough_points"));
            return;
        }

        withdraw(player, holder.libraryId, enchantKey, highest, () -> gui.openMain(player, holder.libraryId, holder.page));
    }

    /**
     * Every click in this menu first checks the data again and then ownership. A player who is no
     * longer the owner has the menu closed.
     */
    private void handleAccessClick(Player player, EnchantLibraryGui.AccessHolder holder, InventoryClickEvent e) {
        EnchantLibraryStorage.LibraryData data = service.data(holder.libraryId);
        if (data == null) {
            return;
        }
        if (!data.isOwner(player.getUniqueId())) {
            player.sendMessage(lang.tr(player, "enchant_library.messages.only_owner_manage"));
            player.closeInventory();
            return;
        }

        int raw = e.getRawSlot();
        if (raw == 49) {
            gui.openMain(player, holder.libraryId, 0);
            return;
        }
        if (raw == 45) {
            gui.openAccess(player, holder.libraryId, Math.max(0, holder.page - 1));
            return;
        }
        if (raw == 53) {
            gui.openAccess(player, holder.libraryId, holder.page + 1);
            return;
        }
        // Raw 4 toggles public access, and 49 returns to page 0 of the main menu. The menu is
        // rebuilt on the same page so the change shows.
        if (raw == 4) {
            service.togglePublicAccess(data);
            player.playSound(player, Sound.UI_BUTTON_CLICK, 0.7f, 1.2f);
            gui.openAccess(player, holder.libraryId, holder.page);
            return;
        }

        ItemStack clicked = e.getCurrentItem();
        if (clicked == null || clicked.getType() != Material.PLAYER_HEAD || clicked.getItemMeta() == null) {
            return;
        }

        // A player head stores the target's UUID as text. Clicking it toggles that player's
        // permission, and a malformed UUID is ignored without a message.
        String targetId = clicked.getItemMeta().getPersistentDataContainer().get(service.guiPlayerKey(), PersistentDataType.STRING);
        if (targetId == null) {
            return;
        }
        try {
            UUID uuid = UUID.fromString(targetId);
            service.toggleAllowed(data, uuid);
            player.playSound(player, Sound.UI_BUTTON_CLICK, 0.7f, 1.0f);
            gui.openAccess(player, holder.libraryId, holder.page);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Shared by both level-picker layouts. backSlot and back differ between them, and refresh
     * redraws the picker after a successful withdrawal.
     */
    private void handleLevelClick(Player player,
                                  String libraryId,
                                  InventoryClickEvent e,
                                  int backSlot,
                                  Runnable back,
                                  Runnable refresh) {
        int raw = e.getRawSlot();
        if (raw == backSlot) {
            back.run();
            return;
        }

        ItemStack clicked = e.getCurrentItem();
        if (clicked == null || clicked.getType().isAir() || clicked.getItemMeta() == null) {
            return;
        }

        // Level buttons carry "enchantKey|level" in their tag
        String payload = clicked.getItemMeta().getPersistentDataContainer().get(service.guiEnchantKey(), PersistentDataType.STRING);
        if (payload == null || !payload.contains("|")) {
            return;
        }
        // The split stops at the first bar. For "sharpness|3" the key is "sharpness" and the level
        // 3; for "a|b|3" the level text "b|3" fails to parse and the click is ignored.
        String[] split = payload.split("\\|", 2);
        try {
            String enchantKey = split[0];
            int level = Integer.parseInt(split[1]);
            withdraw(player, libraryId, enchantKey, level, refresh);
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Order matters: access, then a free slot, then the service withdrawal. Points are spent only
     * after the player has room for the book.
     */
    private void withdraw(Player player, String libraryId, String enchantKey, int level, Runnable reopen) {
        EnchantLibraryStorage.LibraryData data = service.data(libraryId);
        // A missing library is left to service.withdraw, which answers with missing_library; only
        // a revoked access is refused here.
        if (data != null && !service.canUse(player, data)) {
            player.sendMessage(lang.tr(player, "enchant_library.messages.no_access"));
            player.playSound(player, Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }
        // Needs one fully empty slot. A partly filled stack the book could join does not count.
        if (player.getInventory().firstEmpty() == -1) {
            player.sendMessage(lang.tr(player, "enchant_library.messages.inventory_full"));
            player.playSound(player, Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        EnchantLibraryService.WithdrawResult result = service.withdraw(libraryId, enchantKey, level);
        if (!result.success) {
            player.sendMessage(lang.tr(player, result.messageKey));
            player.playSound(player, Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        // Anything that still does not fit is dropped at the player's feet instead of being lost.
        java.util.Map<Integer, ItemStack> leftovers = player.getInventory().addItem(result.item);
        for (ItemStack left : leftovers.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), left);
        }

        sendSuccessWithLocalizedEnchant(player, "enchant_library.messages.withdraw_success",
                result.enchantKey, String.valueOf(result.level), String.valueOf(result.cost));
        player.playSound(player, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.15f);
        // reopen runs only after a successful withdrawal, so refused attempts leave the menu as it
        // was.
        reopen.run();
    }

    /**
     * Fills {level} and {cost}, with null giving an empty string. {enchant} becomes a translatable
     * component, so each client shows the enchantment name in its own language. A blank or missing
     * template sends nothing.
     */
    private void sendSuccessWithLocalizedEnchant(Player player,
                                                 String messageKey,
                                                 String enchantKey,
                                                 String level,
                                                 String cost) {
        // The marker stands in for {enchant} while the template is split. The text before and
        // after it is turned into legacy-coloured components.
        String marker = "__THEOSIS_ENCHANT__";
        String template = lang.tr(player, messageKey);
        if (template == null || template.isBlank()) {
            return;
        }
        template = template
                .replace("{enchant}", marker)
                .replace("{level}", level == null ? "" : level)
                .replace("{cost}", cost == null ? "" : cost);

        // Without an {enchant} placeholder, the filled template is sent as plain text. For example
        // "&aStored {enchant} {level}" with level 3 splits into "&aStored " and " 3".
        int idx = template.indexOf(marker);
        if (idx < 0) {
            player.sendMessage(template);
            return;
        }

        String before = template.substring(0, idx);
        String after = template.substring(idx + marker.length());
        try {
            BaseComponent[] beforeComp = TextComponent.fromLegacyText(before);
            BaseComponent[] afterComp = TextComponent.fromLegacyText(after);
            TranslatableComponent enchantComp = new TranslatableComponent(service.enchantTranslationKey(enchantKey));
            enchantComp.setColor(net.md_5.bungee.api.ChatColor.YELLOW);

            List<BaseComponent> out = new ArrayList<>();
            java.util.Collections.addAll(out, beforeComp);
            out.add(enchantComp);
            java.util.Collections.addAll(out, afterComp);
            player.spigot().sendMessage(out.toArray(new BaseComponent[0]));
        } catch (Throwable ignored) {
            String enchantName = LangService.color("&e" + service.enchantDisplayName(enchantKey));
            String rendered = template.replace(marker, enchantName);
            player.sendMessage(rendered);
        }
    }
}
