/*
 * Turns clicks in the hub's chest menus into actions: every click or drag on a recognised hub page
 * is cancelled, and the raw slot clicked picks what to do for that page's holder type. The open
 * methods check that the needed module is loaded and, for perk pages, the item in the main hand.
 * They build a sorted id list, clamp the requested page and pass the built inventory to show.
 * Holders carry state from one click to the next: the page number, the id or perk lists, the
 * chosen perk and level, and the page to return to. Player messages go through tr, which uses the
 * built-in English text when no translation is found.
 */
package draratec.theosis.command.hub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.compat.BedrockInventoryPages;
import draratec.theosis.compat.BedrockPlayerSupport;
import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.Rarity;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.ModuleManager;
import draratec.theosis.modules.gems.GemsModule;
import draratec.theosis.modules.gems.api.GemType;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.modules.perks.api.PerkType;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Registered as a Bukkit listener; holds no per-player state of its own, since all menu state
 * lives in the inventory holders built by TheosisHubMenus.
 */
public final class TheosisHubListener implements Listener {

    private final TheosisPlugin plugin;
    private final ConfigService config;
    private final LangService lang;
    /**
     * Modules are looked up on each use rather than cached, so a module that is not enabled shows
     * up as a null return at click time.
     */
    private final ModuleManager modules;

    public TheosisHubListener(TheosisPlugin plugin, ConfigService config, LangService lang, ModuleManager modules) {
        this.plugin = plugin;
        this.config = config;
        this.lang = lang;
        this.modules = modules;
    }

    /**
     * Uses the same BedrockInventoryPages.pageOf lookup as onClick, so both handlers agree on
     * which views are hub menus; drags already cancelled elsewhere are skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent e) {
        Inventory top = e.getView().getTopInventory();
        if (isTheosisMenu(BedrockInventoryPages.pageOf(top))) {
            e.setCancelled(true);
        }
    }

    /**
     * Menu slot numbers are fixed per page type: on list pages 45 goes to the previous page, 53 to
     * the next page and 49 back to the main hub, and slots 0-44 hold the entries.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;

        Inventory topInv = e.getView().getTopInventory();
        InventoryHolder holder = BedrockInventoryPages.pageOf(topInv);
        if (!isTheosisMenu(holder)) return;

        // Cancelling before the slot range check also blocks clicks in the player's own inventory
        // below the menu, so no item can be shift-clicked into or taken out of the hub.
        e.setCancelled(true);

        int rawSlot = e.getRawSlot();
        // Raw slots at or past the top inventory's size belong to the player's inventory, and
        // negative values come from clicks outside the window; neither triggers an action.
        if (rawSlot < 0 || rawSlot >= topInv.getSize()) return;

        ItemStack clicked = e.getCurrentItem();
        // Empty slots and filler spaces carry no action.
        if (clicked == null || clicked.getType() == Material.AIR) return;

        // MAIN HUB
        if (holder instanceof TheosisHubMenus.HubMainHolder) {
            // Slots 11, 13 and 15 of the main hub open the add-perk list, the remove-perk list and
            // the gem list, each starting at page 0.
            if (rawSlot == 11) {
                openPerks(p, 0);
                return;
            }
            if (rawSlot == 13) {
                openRemovePerks(p, 0);
                return;
            }
            if (rawSlot == 15) {
                openGems(p, 0);
                return;
            }
            return;
        }

        // PERK LIST (45 = previous, 53 = next, 49 = back)
        if (holder instanceof TheosisHubMenus.PerkListHolder h) {
            if (rawSlot == 45) {
                if (h.page > 0) openPerks(p, h.page - 1);
                return;
            }
            if (rawSlot == 53) {
                // Integer division gives the last page index: 45 ids give 44/45 = 0, so there is a
                // single page, while 46 ids give 45/45 = 1, so there are two.
                int maxPage = (h.perkIds.size() - 1) / 45;
                if (h.page < maxPage) openPerks(p, h.page + 1);
                return;
            }
            if (rawSlot == 49) {
                openMainHub(p);
                return;
            }
            if (rawSlot < 45) {
                // Entries fill 45 slots per page, so slot 3 on page 1 maps to list index 48;
                // indexes past the end of a short last page are ignored.
                int index = (h.page * 45) + rawSlot;
                if (index < 0 || index >= h.perkIds.size()) return;

                String perkId = h.perkIds.get(index);

                // Open level picker (NO apply yet)
                int current = getCurrentPerkLevelOnHeld(p, perkId);
                show(p, TheosisHubMenus.buildPerkLevel(lang, loc(p), perkId, current, h.page));
                return;
            }
            return;
        }

        // PERK LEVEL PICKER (11 = decrease, 15 = increase, 26 = back, 22 = confirm)
        if (holder instanceof TheosisHubMenus.PerkLevelHolder h) {
            // Decrease and increase rebuild the picker with the level kept between 1 and 99; the
            // perk's own maximum is only applied on confirm by applyPerkToHeldItem.
            if (rawSlot == 11) {
                p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 0.9f);
                show(p, TheosisHubMenus.buildPerkLevel(lang, loc(p),
                        h.perkId, Math.max(1, h.level - 1), h.returnPage));
                return;
            }
            if (rawSlot == 15) {
                p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1.2f);
                show(p, TheosisHubMenus.buildPerkLevel(lang, loc(p),
                        h.perkId, Math.min(99, h.level + 1), h.returnPage));
                return;
            }
            if (rawSlot == 26) {
                openPerks(p, h.returnPage);
                return;
            }
            if (rawSlot == 22) {
                boolean ok = applyPerkToHeldItem(p, h.perkId, h.level);
                if (ok) {
                    p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.5f);
                    // The level shown is read back from the item after applying, so it is the
                    // clamped level: choosing 12 for a perk whose maximum is 5 reports 5.
                    p.sendMessage(tr(p, "hub.messages.perk_applied",
                            "&aApplied &b{perk} &aLv.&f{level}",
                            Map.of("perk", h.perkId, "level", String.valueOf(getCurrentPerkLevelOnHeld(p, h.perkId)))));
                } else {
                    p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.8f, 1f);
                }

                // Goes back to the list page the picker came from, whether or not the perk was
                // applied.
                openPerks(p, h.returnPage);
                return;
            }
            return;
        }

        // REMOVE PERK LIST (48 = remove all)
        if (holder instanceof TheosisHubMenus.RemovePerkListHolder h) {
            if (rawSlot == 45) {
                if (h.page > 0) openRemovePerks(p, h.page - 1);
                return;
            }

            if (rawSlot == 53) {
                int maxPage = (h.perks.size() - 1) / 45;
                if (h.page < maxPage) openRemovePerks(p, h.page + 1);
                return;
            }

            if (rawSlot == 49) {
                openMainHub(p);
                return;
            }

            // Slot 48 clears every perk from the held item and then goes back to the main hub
            // rather than the emptied list.
            if (rawSlot == 48) {
                boolean ok = removeAllPerksFromHeldItem(p);

                if (ok) {
                    p.playSound(p.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.7f, 1.2f);
                    p.sendMessage(tr(p, "hub.messages.removed_all",
                            "&cRemoved all perks from the item."));
                } else {
                    p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.8f, 1f);
                }

                openMainHub(p);
                return;
            }

            // h.perks is the list taken when the page was built, so the entry clicked is looked up
            // there and then removed from the live item by id.
            if (rawSlot < 45) {
                int index = (h.page * 45) + rawSlot;
                if (index < 0 || index >= h.perks.size()) return;

                PerkInstance perk = h.perks.get(index);
                if (perk == null || perk.perkId() == null) return;

                // Removal matches the id without regard to case and drops every entry with that
                // id.
                boolean ok = removePerkFromHeldItem(p, perk.perkId());

                if (ok) {
                    p.playSound(p.getLocation(), Sound.BLOCK_GRINDSTONE_USE, 0.8f, 1.2f);

                    p.sendMessage(tr(p, "hub.messages.removed_one",
                            "&cRemoved perk &f{perk}",
                            Map.of("perk", perk.perkId())));
                } else {
                    p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.8f, 1f);
                }

                // Reopens the same page; openRemovePerks clamps it if the removal shortened the
                // list, and sends the player to the main hub if no perks are left.
                openRemovePerks(p, h.page);
                return;
            }

            return;
        }

        // GEM LIST
        if (holder instanceof TheosisHubMenus.GemListHolder h) {
            if (rawSlot == 45) {
                if (h.page > 0) openGems(p, h.page - 1);
                return;
            }
            if (rawSlot == 53) {
                int maxPage = (h.gemIds.size() - 1) / 45;
                if (h.page < maxPage) openGems(p, h.page + 1);
                return;
            }
            if (rawSlot == 49) {
                openMainHub(p);
                return;
            }
            if (rawSlot < 45) {
                int index = (h.page * 45) + rawSlot;
                if (index < 0 || index >= h.gemIds.size()) return;

                String gemId = h.gemIds.get(index);
                // A gem click opens the tier picker, which keeps the list page so its back button
                // can return there.
                show(p, TheosisHubMenus.buildGemTier(lang, loc(p), gemId, h.page));
                return;
            }
            return;
        }


        // GEM TIER PICKER (22 = back, 11/13/15 = tiers 1-3)
        if (holder instanceof TheosisHubMenus.GemTierHolder h) {
            // Slots 11, 13 and 15 ask for tiers 1 to 3; the menu stays open after each, so several
            // gems can be taken in a row.
            if (rawSlot == 22) {
                openGems(p, h.returnPage);
                return;
            }
            int tier;
            if (rawSlot == 11) tier = 1;
            else if (rawSlot == 13) tier = 2;
            else if (rawSlot == 15) tier = 3;
            else return;

            // giveGem clamps the tier to the gem's maxTier, so asking for tier 3 of a gem whose
            // maximum is 2 gives tier 2.
            boolean ok = giveGem(p, h.gemId, tier);
            if (ok) {
                p.playSound(p.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.7f, 1.2f);
            } else {
                p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.8f, 1f);
            }
            return;
        }
    }

    /**
     * Reached from the back buttons and after remove-all; it needs no module or held item.
     */
    private void openMainHub(Player p) {
        show(p, TheosisHubMenus.buildMainHub(lang, loc(p)));
    }

    /**
     * Java players get the page at once. For Bedrock players the open is handed to
     * TheosisScheduler.entity, and the task first checks that the top inventory and its page
     * holder are still the ones seen here. If the player closed the menu or another page was
     * opened in the meantime, the stale page is dropped instead of replacing it.
     */
    private void show(Player player, Inventory page) {
        String locale = loc(player);
        if (!BedrockPlayerSupport.isBedrock(player)) {
            TheosisHubMenus.show(player, page, lang, locale);
            return;
        }

        Inventory current = player.getOpenInventory().getTopInventory();
        InventoryHolder expected = BedrockInventoryPages.pageOf(current);
        TheosisScheduler.entity(plugin, player, () -> {
            if (player.getOpenInventory().getTopInventory() != current
                    || BedrockInventoryPages.pageOf(current) != expected) return;
            TheosisHubMenus.show(player, page, lang, locale);
        });
    }

    /**
     * Every failed check sends a message and returns without opening a page, so the current view
     * stays as it is.
     */
    private void openPerks(Player p, int page) {
        PerksModule perks = modules.perksModule();
        if (perks == null) {
            p.sendMessage(tr(p, "hub.messages.perks_disabled", "&cPerks module is not enabled."));
            return;
        }

        ItemStack held = p.getInventory().getItemInMainHand();
        if (held == null || held.getType() == Material.AIR) {
            p.sendMessage(tr(p, "hub.messages.hold_item", "&cHold an item in your main hand."));
            return;
        }

        TheosisItemService itemService = perks.itemService();
        if (!itemService.isValid(held)) {
            p.sendMessage(tr(p, "hub.messages.invalid_item", "&cThat item is not valid."));
            return;
        }

        // An item with no resolved categories cannot take any perk, so it is turned away before
        // the registry is scanned.
        Set<ItemCategory> itemCats = ItemCategory.resolve(held);
        if (itemCats == null || itemCats.isEmpty()) {
            p.sendMessage(tr(p, "hub.messages.no_categories", "&eThis item has no compatible perk categories."));
            return;
        }

        // The material's enum name, such as DIAMOND_SWORD, is what the list page shows for the
        // held item.
        String itemName = held.getType().name();

        // Build compatible perk list
        List<String> ids = new ArrayList<>();
        // Null entries, perks disabled in config and perks that match none of the item's
        // categories are left out.
        for (PerkType pt : perks.registry().all()) {
            if (pt == null) continue;
            if (!pt.isEnabled(config)) continue;
            if (!isCompatible(pt, itemCats)) continue;
            ids.add(pt.id());
        }
        // Case-insensitive sorting gives the same order each time a page opens, so a slot points
        // to the same perk across pages.
        ids.sort(String::compareToIgnoreCase);

        if (ids.isEmpty()) {
            p.sendMessage(tr(p, "hub.messages.no_compatible_perks", "&eNo compatible perks for this item."));
            return;
        }

        // The requested page is kept between 0 and the last page: -1 becomes 0, and page 5 with 46
        // perks becomes 1.
        int maxPage = Math.max(0, (ids.size() - 1) / 45);
        int safePage = Math.max(0, Math.min(page, maxPage));

        show(p, TheosisHubMenus.buildPerkList(lang, loc(p), safePage, ids, itemName));
    }

    private void openRemovePerks(Player p, int page) {
        PerksModule perks = modules.perksModule();
        if (perks == null) {
            p.sendMessage(tr(p, "hub.messages.perks_disabled", "&cPerks module is not enabled."));
            return;
        }

        ItemStack held = p.getInventory().getItemInMainHand();
        if (held == null || held.getType() == Material.AIR) {
            p.sendMessage(tr(p, "hub.messages.hold_item", "&cHold an item in your main hand."));
            return;
        }

        TheosisItemService itemService = perks.itemService();
        if (!itemService.isValid(held)) {
            p.sendMessage(tr(p, "hub.messages.invalid_item", "&cThat item is not valid."));
            return;
        }

        // A copy that leaves out null entries and entries without an id, so sorting and the id
        // lookups below never see a null id.
        List<PerkInstance> current = new ArrayList<>();
        for (PerkInstance pi : itemService.getPerks(held)) {
            if (pi == null || pi.perkId() == null) continue;
            current.add(pi);
        }

        // Sorted by lower-cased id with Locale.ROOT, so the order does not depend on the server's
        // default locale.
        current.sort(Comparator.comparing(pi -> pi.perkId().toLowerCase(Locale.ROOT)));

        // With nothing to remove the player is told so and taken to the main hub instead of an
        // empty list.
        if (current.isEmpty()) {
            p.sendMessage(tr(p, "hub.messages.no_perks_to_remove", "&eThis item has no perks to remove."));
            openMainHub(p);
            return;
        }

        int maxPage = Math.max(0, (current.size() - 1) / 45);
        int safePage = Math.max(0, Math.min(page, maxPage));

        show(p, TheosisHubMenus.buildRemovePerkList(
                lang,
                loc(p),
                safePage,
                current,
                held.getType().name()
        ));
    }

    /**
     * Unlike the perk pages, the gem list needs no held item, because gems are given to the player
     * rather than applied.
     */
    private void openGems(Player p, int page) {
        GemsModule gems = modules.gemsModule();
        if (gems == null) {
            p.sendMessage(tr(p, "hub.messages.gems_disabled", "&cGems module is not enabled."));
            return;
        }

        List<String> ids = new ArrayList<>();
        for (GemType g : gems.registry().all()) {
            ids.add(g.id());
        }
        ids.sort(String::compareToIgnoreCase);

        if (ids.isEmpty()) {
            p.sendMessage(tr(p, "hub.messages.no_gems", "&eNo gems registered."));
            return;
        }

        int maxPage = Math.max(0, (ids.size() - 1) / 45);
        int safePage = Math.max(0, Math.min(page, maxPage));

        show(p, TheosisHubMenus.buildGemList(lang, loc(p), safePage, ids));
    }

    /**
     * Returns the level of the first perk on the held item whose id matches without regard to
     * case, never below 1; any missing module, empty hand or invalid item also gives 1.
     */
    private int getCurrentPerkLevelOnHeld(Player p, String perkId) {
        PerksModule perks = modules.perksModule();
        if (perks == null) return 1;

        ItemStack item = p.getInventory().getItemInMainHand();
        if (item == null || item.getType() == Material.AIR) return 1;

        TheosisItemService itemService = perks.itemService();
        if (!itemService.isValid(item)) return 1;

        List<PerkInstance> existing = itemService.getPerks(item);
        for (PerkInstance pi : existing) {
            if (pi == null || pi.perkId() == null) continue;
            if (!pi.perkId().equalsIgnoreCase(perkId)) continue;
            return Math.max(1, pi.level());
        }
        return 1;
    }

    /**
     * Returns true only after the item has been changed. The chosen level is clamped to between 1
     * and the perk's configured maximum. A maximum of 0 or less is treated as 1, so a request for
     * 7 on such a perk stores level 1.
     */
    private boolean applyPerkToHeldItem(Player p, String perkId, int level) {
        PerksModule perks = modules.perksModule();
        if (perks == null) {
            p.sendMessage(tr(p, "hub.messages.perks_disabled", "&cPerks module is not enabled."));
            return false;
        }

        ItemStack item = p.getInventory().getItemInMainHand();
        if (item == null || item.getType() == Material.AIR) {
            p.sendMessage(tr(p, "hub.messages.hold_item", "&cHold an item in your main hand."));
            return false;
        }

        TheosisItemService itemService = perks.itemService();
        if (!itemService.isValid(item)) {
            p.sendMessage(tr(p, "hub.messages.invalid_item", "&cThat item is not valid."));
            return false;
        }

        PerkType type = perks.registry().get(perkId);
        if (type == null) {
            p.sendMessage(tr(p, "hub.messages.unknown_perk", "&cUnknown perk: {perk}", Map.of("perk", perkId)));
            return false;
        }

        Set<ItemCategory> itemCats = ItemCategory.resolve(item);
        // Compatibility is checked again here because the held item may have been swapped since
        // the list page was built.
        if (itemCats == null || itemCats.isEmpty() || !isCompatible(type, itemCats)) {
            p.sendMessage(tr(p, "hub.messages.incompatible_perk", "&cThat perk is not compatible with the current item."));
            return false;
        }

        int max = Math.max(1, type.maxLevel(config));
        int lvl = Math.max(1, Math.min(level, max));

        // Update perk list
        List<PerkInstance> existing = new ArrayList<>(itemService.getPerks(item));
        // Any entry with the same id is dropped before the new one is added, so the item keeps at
        // most one entry per perk and a re-apply replaces its level.
        existing.removeIf(pi -> pi != null && pi.perkId() != null && pi.perkId().equalsIgnoreCase(type.id()));
        existing.add(new PerkInstance(type.id(), lvl));

        // Ensure rarity+sockets exist
        Rarity min = type.minRarity(config);
        Rarity cur = itemService.getRarity(item);
        // Rarity is compared by enum declaration order: an item below the perk's minimum is raised
        // to that minimum, and a higher rarity is left alone.
        if (cur == null || cur.ordinal() < min.ordinal()) {
            itemService.setRarity(item, min);
        }

        // An item with no sockets is given one; an existing count above zero is not changed.
        if (itemService.getSockets(item) <= 0) {
            itemService.setSockets(item, 1);
        }

        // Perks are written before the lore is rebuilt so that the lore lists the new set in the
        // player's locale.
        itemService.setPerks(item, existing);
        itemService.rebuildLore(item, loc(p), perks.registry());

        return true;
    }

    /**
     * Returns false with no message when the id is blank or nothing on the item matched; the
     * caller answers that with the failure sound.
     */
    private boolean removePerkFromHeldItem(Player p, String perkId) {
        if (perkId == null || perkId.isBlank()) return false;

        PerksModule perks = modules.perksModule();
        if (perks == null) {
            p.sendMessage(tr(p, "hub.messages.perks_disabled", "&cPerks module is not enabled."));
            return false;
        }

        ItemStack item = p.getInventory().getItemInMainHand();
        if (item == null || item.getType() == Material.AIR) {
            p.sendMessage(tr(p, "hub.messages.hold_item", "&cHold an item in your main hand."));
            return false;
        }

        TheosisItemService itemService = perks.itemService();
        if (!itemService.isValid(item)) {
            p.sendMessage(tr(p, "hub.messages.invalid_item", "&cThat item is not valid."));
            return false;
        }

        List<PerkInstance> existing = new ArrayList<>(itemService.getPerks(item));
        int before = existing.size();

        existing.removeIf(pi -> pi != null
                && pi.perkId() != null
                && pi.perkId().equalsIgnoreCase(perkId));

        // An unchanged size means no entry matched, so the item is not written and its lore is not
        // rebuilt.
        if (existing.size() == before) {
            return false;
        }

        itemService.setPerks(item, existing);
        itemService.rebuildLore(item, loc(p), perks.registry());

        return true;
    }

    /**
     * Returns false when the item already has no perks, so clearing an empty item counts as a
     * failure and not as a removal.
     */
    private boolean removeAllPerksFromHeldItem(Player p) {
        PerksModule perks = modules.perksModule();
        if (perks == null) {
            p.sendMessage(tr(p, "hub.messages.perks_disabled", "&cPerks module is not enabled."));
            return false;
        }

        ItemStack item = p.getInventory().getItemInMainHand();
        if (item == null || item.getType() == Material.AIR) {
            p.sendMessage(tr(p, "hub.messages.hold_item", "&cHold an item in your main hand."));
            return false;
        }

        TheosisItemService itemService = perks.itemService();
        if (!itemService.isValid(item)) {
            p.sendMessage(tr(p, "hub.messages.invalid_item", "&cThat item is not valid."));
            return false;
        }

        List<PerkInstance> current = itemService.getPerks(item);
        if (current == null || current.isEmpty()) {
            return false;
        }

        // Writes an empty list; the rarity and sockets that applying a perk may have set are left
        // in place.
        itemService.setPerks(item, List.of());
        itemService.rebuildLore(item, loc(p), perks.registry());

        return true;
    }

    /**
     * Once the gem id is found this always returns true, because an item that does not fit in the
     * inventory is dropped rather than lost.
     */
    private boolean giveGem(Player p, String gemId, int tier) {
        GemsModule gems = modules.gemsModule();
        if (gems == null) {
            p.sendMessage(tr(p, "hub.messages.gems_disabled", "&cGems module is not enabled."));
            return false;
        }

        GemType gem = gems.registry().get(gemId);
        if (gem == null) {
            p.sendMessage(tr(p, "hub.messages.unknown_gem", "&cUnknown gem: {gem}", Map.of("gem", gemId)));
            return false;
        }

        // Tier is clamped to between 1 and the gem's maxTier; a maxTier below 1 still gives tier
        // 1.
        int t = Math.max(1, Math.min(tier, gem.maxTier()));

        ItemStack it = gems.itemFactory().createGem(loc(p), gem, t);
        // addItem returns the stacks it could not place; each one is dropped at the player's feet.
        for (ItemStack left : p.getInventory().addItem(it).values()) {
            p.getWorld().dropItemNaturally(p.getLocation(), left);
        }

        p.sendMessage(tr(p, "hub.messages.gem_given",
                "&aReceived &f{gem} &7(Tier {tier})",
                Map.of("gem", gem.id(), "tier", String.valueOf(t))));
        return true;
    }

    // ----------------------------
    // Compatibility
    // ----------------------------

    private boolean isCompatible(PerkType perk, Set<ItemCategory> itemCats) {
        // Null arguments and any exception from matchesAnyCategory all count as not compatible, so
        // a faulty perk type is left out of the list instead of breaking it.
        if (perk == null) return false;
        if (itemCats == null || itemCats.isEmpty()) return false;

        try {
            return perk.matchesAnyCategory(itemCats, config);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ----------------------------
    // Utils
    // ----------------------------

    private boolean isTheosisMenu(InventoryHolder holder) {
        // Only these six holder types count as hub menus; a null holder or any other inventory is
        // left alone by both handlers.
        return holder instanceof TheosisHubMenus.HubMainHolder
                || holder instanceof TheosisHubMenus.PerkListHolder
                || holder instanceof TheosisHubMenus.PerkLevelHolder
                || holder instanceof TheosisHubMenus.RemovePerkListHolder
                || holder instanceof TheosisHubMenus.GemListHolder
                || holder instanceof TheosisHubMenus.GemTierHolder;
    }

    /**
     * The client locale is passed through LangService.normalize so that menu text and messages use
     * the same key format.
     */
    private String loc(Player p) {
        return LangService.normalize(p.getLocale());
    }

    // Player-aware tr(): translation with fallback + placeholders
    private String tr(Player p, String key, String fallback) {
        // Shorthand for a message that has no placeholders.
        return tr(p, key, fallback, Map.of());
    }

    /**
     * Uses the translation unless it is null, contains "<missing:" or its lookup throws, in which
     * case the given English fallback is used. Placeholders are then replaced as plain text:
     * "&cRemoved perk &f{perk}" with perk=haste becomes "&cRemoved perk &fhaste". Colour codes are
     * translated last, so they also work inside fallback text.
     */
    private String tr(Player p, String key, String fallback, Map<String, String> placeholders) {
        String value = fallback;
        try {
            String raw = lang.tr(loc(p), key);
            if (raw != null && !raw.contains("<missing:")) {
                value = raw;
            }
        } catch (Throwable ignored) {
            value = fallback;
        }

        if (placeholders != null && !placeholders.isEmpty()) {
            for (var e : placeholders.entrySet()) {
                value = value.replace("{" + e.getKey() + "}", e.getValue());
            }
        }

        return LangService.color(value);
    }
}
