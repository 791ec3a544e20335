/*
 * Rebuilds gem items, and the lore of socketed items, so their text matches the locale chosen for
 * each player. Joins, locale changes and refreshPlayerTranslations go through refreshOrDefer. When
 * a real container is open, refreshOrDefer rebuilds only that container's contents and marks the
 * player in pendingRefresh; the close event consumes the mark and then rebuilds the player's own
 * inventory. Without an open container it rebuilds the player inventory at once. Opening a
 * container rebuilds its contents, and work started by events runs through
 * TheosisScheduler.entity. Each slot first tries a full gem rebuild from the item's persistent id
 * and tier, then a lore rebuild if the item has sockets.
 */
package draratec.theosis.modules.gems.listener;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.gems.GemItemFactory;
import draratec.theosis.modules.gems.api.GemType;
import draratec.theosis.modules.gems.registry.GemRegistry;
import draratec.theosis.util.PersistentDataNumbers;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLocaleChangeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class GemLocaleSyncListener implements Listener {

  private final TheosisPlugin plugin;
  private final GemRegistry registry;
  private final GemItemFactory factory;
  private final TheosisItemService itemService;

  private final NamespacedKey keyGemId;
  private final NamespacedKey keyGemTier;
  /**
   * Concurrent set of players whose own-inventory refresh waits for the next container close.
   */
  private final Set<UUID> pendingRefresh = ConcurrentHashMap.newKeySet();

  public GemLocaleSyncListener(TheosisPlugin plugin, GemRegistry registry, GemItemFactory factory, TheosisItemService itemService) {
    this.plugin = plugin;
    this.registry = registry;
    this.factory = factory;
    this.itemService = itemService;

    // rebuildGemIfNeeded reads an item's gem id and tier from persistent data under these two
    // keys.
    this.keyGemId = new NamespacedKey(plugin, "theosis_gem_id");
    this.keyGemTier = new NamespacedKey(plugin, "theosis_gem_tier");
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onJoin(PlayerJoinEvent e) {
    Player p = e.getPlayer();
    // The player's locale is read when the scheduled task runs, not when the event fires.
    TheosisScheduler.entity(plugin, p, () -> refreshOrDefer(p, resolveLocale(p, p.getLocale())));
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onLocaleChange(PlayerLocaleChangeEvent e) {
    Player p = e.getPlayer();
    // The new locale is taken from the event rather than from the player.
    TheosisScheduler.entity(plugin, p, () -> refreshOrDefer(p, resolveLocale(p, e.getLocale())));
  }

  public void refreshPlayerTranslations(Player player) {
    if (player == null || !player.isOnline()) {
      return;
    }
    refreshOrDefer(player, resolveLocale(player, player.getLocale()));
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onOpen(InventoryOpenEvent e) {
    if (!(e.getPlayer() instanceof Player p)) {
      return;
    }
    if (!isRealContainerView(p, e.getView())) {
      return;
    }
    String locale = resolveLocale(p, p.getLocale());
    TheosisScheduler.entity(plugin, p, () -> refreshOpenContainer(p, locale));
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onClose(InventoryCloseEvent e) {
    if (!(e.getPlayer() instanceof Player p)) {
      return;
    }
    // remove both tests for and clears the mark, so one close triggers at most one deferred
    // refresh.
    if (!pendingRefresh.remove(p.getUniqueId())) {
      return;
    }
    String locale = resolveLocale(p, p.getLocale());
    TheosisScheduler.entity(plugin, p, () -> refreshPlayerInventory(p, locale));
  }

  private void refreshOrDefer(Player p, String locale) {
    if (p == null || !p.isOnline()) {
      return;
    }
    InventoryView view = p.getOpenInventory();
    boolean hasContainerOpen = isRealContainerView(p, view);
    if (hasContainerOpen) {
      // The player's own inventory is refreshed once the container is closed.
      pendingRefresh.add(p.getUniqueId());
      refreshOpenContainer(p, locale);
      return;
    }
    refreshPlayerInventory(p, locale);
  }

  private void refreshPlayerInventory(Player p, String locale) {
    if (registry == null || factory == null || p == null || !p.isOnline()) {
      return;
    }
    PlayerInventory inv = p.getInventory();
    boolean changed = false;

    // Each slot reported by the inventory size is processed here; the off hand is then read and
    // rebuilt separately.
    for (int slot = 0; slot < inv.getSize(); slot++) {
      ItemStack it = inv.getItem(slot);
      ItemStack rebuilt = rebuildGemIfNeeded(it, locale);
      if (rebuilt == null) {
        rebuilt = rebuildSocketLoreIfNeeded(it, locale);
      }
      if (rebuilt != null) {
        inv.setItem(slot, rebuilt);
        changed = true;
      }
    }

    ItemStack offhand = inv.getItemInOffHand();
    ItemStack rebuiltOffhand = rebuildGemIfNeeded(offhand, locale);
    if (rebuiltOffhand == null) {
      rebuiltOffhand = rebuildSocketLoreIfNeeded(offhand, locale);
    }
    if (rebuiltOffhand != null) {
      inv.setItemInOffHand(rebuiltOffhand);
      changed = true;
    }

    if (changed) {
      // Resends the inventory to the client only when a slot was replaced; failures are ignored.
      try {
        p.updateInventory();
      } catch (Throwable ignored) {
      }
    }
  }

  private void refreshOpenContainer(Player p, String locale) {
    if (registry == null || factory == null || p == null || !p.isOnline()) {
      return;
    }

    InventoryView view = p.getOpenInventory();
    if (!isRealContainerView(p, view)) {
      return;
    }
    Inventory top = view.getTopInventory();
    if (top == null) {
      return;
    }

    boolean changed = false;
    for (int slot = 0; slot < top.getSize(); slot++) {
      ItemStack it = top.getItem(slot);
      ItemStack rebuilt = rebuildGemIfNeeded(it, locale);
      if (rebuilt == null) {
        rebuilt = rebuildSocketLoreIfNeeded(it, locale);
      }
      if (rebuilt != null) {
        top.setItem(slot, rebuilt);
        changed = true;
      }
    }

    if (changed) {
      try {
        p.updateInventory();
      } catch (Throwable ignored) {
      }
    }
  }

  /**
   * Returns false for the creative screen, for views whose top and bottom are the same inventory,
   * and for views whose top or view type is PLAYER, CRAFTING or CREATIVE. This covers the player's
   * own inventory screen, so only a separate container counts.
   */
  private boolean isRealContainerView(Player p, InventoryView view) {
    if (p == null || view == null) {
      return false;
    }

    if (p.getGameMode() == GameMode.CREATIVE && view.getType() == InventoryType.CREATIVE) {
      return false;
    }

    Inventory top = view.getTopInventory();
    Inventory bottom = view.getBottomInventory();
    if (top == null || bottom == null) {
      return false;
    }

    if (top == bottom) {
      return false;
    }

    InventoryType topType = top.getType();
    InventoryType viewType = view.getType();
    if (topType == InventoryType.PLAYER || topType == InventoryType.CRAFTING || topType == InventoryType.CREATIVE) {
      return false;
    }
    if (viewType == InventoryType.CRAFTING || viewType == InventoryType.CREATIVE) {
      return false;
    }

    return true;
  }

  /**
   * Order of precedence: a non-blank loot.locale always wins, then plugin.default_locale unless it
   * normalises to "auto", then the client locale passed in, then plugin.fallback_locale with
   * "en_us" as its default.
   */
  private String resolveLocale(Player p, String playerLocaleRaw) {
    String forcedLoot = plugin.getConfig().getString("loot.locale", "");
    if (forcedLoot != null && !forcedLoot.isBlank()) {
      return LangService.normalize(forcedLoot);
    }

    String configuredDefault = plugin.getConfig().getString("plugin.default_locale", "");
    if (configuredDefault != null && !configuredDefault.isBlank()) {
      String n = LangService.normalize(configuredDefault);
      if (!"auto".equals(n)) {
        return n;
      }
    }

    if (playerLocaleRaw != null && !playerLocaleRaw.isBlank()) {
      return LangService.normalize(playerLocaleRaw);
    }

    String fallback = plugin.getConfig().getString("plugin.fallback_locale", "en_us");
    return LangService.normalize(fallback);
  }

  /**
   * Returns null when the item has no gem id and tier or the id is not registered, which makes the
   * caller try a lore rebuild instead. Otherwise it always builds a fresh gem in the given locale
   * at the stored tier and keeps the stack amount.
   */
  private ItemStack rebuildGemIfNeeded(ItemStack it, String locale) {
    if (it == null || it.getType().isAir()) {
      return null;
    }
    ItemMeta meta = it.getItemMeta();
    if (meta == null) {
      return null;
    }

    PersistentDataContainer pdc = meta.getPersistentDataContainer();
    String id = pdc.get(keyGemId, PersistentDataType.STRING);
    Integer tier = PersistentDataNumbers.getInteger(pdc, keyGemTier);
    if (id == null || tier == null) {
      return null;
    }

    GemType gem = registry.get(id);
    if (gem == null) {
      return null;
    }

    ItemStack rebuilt = factory.createGem(locale, gem, tier);
    rebuilt.setAmount(it.getAmount());
    return rebuilt;
  }

  /**
   * Works on a clone, and the caller writes that clone back into the slot. Items without sockets
   * return null and are left unchanged.
   */
  private ItemStack rebuildSocketLoreIfNeeded(ItemStack item, String locale) {
    if (itemService == null || item == null || item.getType().isAir()) {
      return null;
    }
    if (itemService.getSockets(item) <= 0) {
      return null;
    }

    ItemStack rebuilt = item.clone();
    itemService.rebuildLore(rebuilt, locale, null);
    return rebuilt;
  }
}
