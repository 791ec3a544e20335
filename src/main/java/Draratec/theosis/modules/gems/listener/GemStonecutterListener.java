/*
 * Previews a socketed item in stonecutter slot 0 with its first filled gem socket set to "empty",
 * and replaces one input item with that edited copy when the output is taken. Prepare events
 * compute the preview. Output clicks cancel vanilla handling and do the swap, and clicks and drags
 * then schedule a preview refresh on the player's entity scheduler. A per-player map holds a
 * temporary StonecuttingRecipe built from the current input and result; it is rebuilt only when
 * the input, locale or result changes, and is dropped on close or when there is nothing to remove.
 * Where Paper's recipe-select event class exists, a handler registered through reflection passes
 * that recipe to the event.
 */
package draratec.theosis.modules.gems.listener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareInventoryResultEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.StonecutterInventory;
import org.bukkit.inventory.StonecuttingRecipe;
import org.bukkit.plugin.EventExecutor;

/**
 * Stonecutter flow:
 * - slot 0 socketed item
 * - preview output = same item with ONE gem removed (top-most non-empty socket)
 *
 * Important:
 * - We do not auto-spawn gems.
 *
 * Paper:
 * - If {@code PlayerStonecutterRecipeSelectEvent} exists, we use it.
 */
public final class GemStonecutterListener implements Listener {

    /**
     * Holds the computed single-item result; computeRemoval returns null instead of an Op when
     * there is nothing to remove.
     */
    private record Op(ItemStack result) {}

    private final TheosisPlugin plugin;
    private final TheosisItemService itemService;

    /** Per-player temporary stonecutting recipe matching the current input and result. */
    private final Map<UUID, ActiveRecipe> activeRecipes = new ConcurrentHashMap<>();
    /**
     * Gives each temporary recipe key a new numeric suffix, so successive keys for the same player
     * differ.
     */
    private final AtomicLong seq = new AtomicLong();

    /**
     * Set once in the constructor; onPaperStonecutterRecipeSelect does nothing while this is
     * false.
     */
    private final boolean paperStonecutterSelectAvailable;

    public GemStonecutterListener(TheosisPlugin plugin, TheosisItemService itemService) {
        this.plugin = plugin;
        this.itemService = itemService;
        // Registration happens here, so the flag is true only if Paper's event class loaded and
        // registration did not throw.
        this.paperStonecutterSelectAvailable = hookPaperStonecutterSelectEvent();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPrepare(PrepareInventoryResultEvent e) {
        if (!(e.getInventory() instanceof StonecutterInventory inv)) return;

        ItemStack input = inv.getItem(0);
        // With no valid input there is no preview, and the first viewer's stored recipe is
        // dropped.
        if (!itemService.isValid(input)) {
            e.setResult(null);
            Player viewer = firstViewer(inv);
            if (viewer != null) clearRecipe(viewer.getUniqueId());
            return;
        }

        // Locale comes from the first Player viewing the inventory, or "en_us" when there is none.
        Player viewer = firstViewer(inv);
        String locale = viewerLocale(viewer);
        Op op = computeRemoval(locale, input);
        e.setResult(op == null ? null : op.result);

        // The result is set even without a player viewer, but the recipe map is keyed by player
        // id.
        if (viewer == null) return;

        if (op != null) {
            syncTemporaryRecipe(viewer, input, op.result, locale);
        } else {
            clearRecipe(viewer.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;

        if (!(e.getInventory() instanceof StonecutterInventory inv)) return;

        // Only handle the OUTPUT slot (raw slot 1).
        if (e.getRawSlot() != 1) return;

        ItemStack input = inv.getItem(0);
        if (!itemService.isValid(input)) return;

        String locale = viewerLocale(p);
        // Recomputed from the current input instead of trusting the displayed item, so the taken
        // result matches slot 0.
        Op op = computeRemoval(locale, input);
        if (op == null) return;

        ItemStack clicked = e.getCurrentItem();
        // An empty output slot means nothing to take, so vanilla handling is left alone.
        if (clicked == null || clicked.getType().isAir()) return;

        // Cancels vanilla output handling. One input item is replaced with a single edited item
        // instead.
        e.setCancelled(true);

        // Clear the preview and edit one input item. Any other items in the stack stay in the input
        // slot, and the edited item then goes to the player.
        inv.setItem(1, null);
        ItemStack edited = op.result.clone();
        edited.setAmount(1);
        // Example: a stack of 3 leaves 2 in slot 0 and gives the player 1 edited item; whatever
        // addItem cannot fit is dropped at the player's location.
        if (input.getAmount() > 1) {
            ItemStack rest = input.clone();
            rest.setAmount(input.getAmount() - 1);
            inv.setItem(0, rest);
            p.getInventory().addItem(edited).values()
                    .forEach(left -> p.getWorld().dropItemNaturally(p.getLocation(), left));
        } else {
            // A single item is replaced in place, so the next preview removes the next gem.
            // Example: slots [ruby, sapphire] become [empty, sapphire], and the new preview shows
            // [empty, empty].
            inv.setItem(0, edited);
        }

        // Any failure playing the sound is swallowed so it cannot stop the rest of the handler.
        try {
            p.playSound(p, Sound.BLOCK_STONE_BREAK, 0.7f, 1.1f);
        } catch (Throwable ignored) {}

        // The refresh runs on the player's entity scheduler after this handler returns; it is
        // skipped if the player went offline or the world is disabled in config.
        TheosisScheduler.entity(plugin, p, () -> {
            if (!p.isOnline()) {
                return;
            }
            if (plugin.configService().isWorldDisabled(p.getWorld())) return;
            try {
                refreshPreview(inv, p);
                p.updateInventory();
            } catch (Throwable ignored) {}
        });
    }

    /**
     * MONITOR with ignoreCancelled false runs even for cancelled drags; it only schedules a
     * preview refresh.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!(e.getInventory() instanceof StonecutterInventory inv)) return;

        TheosisScheduler.entity(plugin, p, () -> {
            if (!p.isOnline()) {
                return;
            }
            if (plugin.configService().isWorldDisabled(p.getWorld())) return;
            try {
                refreshPreview(inv, p);
                p.updateInventory();
            } catch (Throwable ignored) {}
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent e) {
        if (!(e.getInventory() instanceof StonecutterInventory)) return;
        // Closing the stonecutter drops the player's temporary recipe entry.
        if (e.getPlayer() instanceof Player p) clearRecipe(p.getUniqueId());
    }

    // ------------------------------------------------------------------
    // Core logic
    // ------------------------------------------------------------------

    private void refreshPreview(StonecutterInventory inv, Player p) {
        if (inv == null) {
            return;
        }
        ItemStack input = inv.getItem(0);
        if (!itemService.isValid(input)) {
            inv.setItem(1, null);
            clearRecipe(p.getUniqueId());
            return;
        }

        String locale = viewerLocale(p);
        Op next = computeRemoval(locale, input);
        // Unlike onPrepare, this writes the preview straight into output slot 1.
        inv.setItem(1, next == null ? null : next.result);
        if (next != null) {
            syncTemporaryRecipe(p, input, next.result, locale);
        } else {
            clearRecipe(p.getUniqueId());
        }
    }

    private Op computeRemoval(String locale, ItemStack baseItem) {
        if (!itemService.isValid(baseItem)) return null;

        // Negative socket counts clamp to 0, and an item with no sockets has nothing to remove.
        int sockets = Math.max(0, itemService.getSockets(baseItem));
        if (sockets <= 0) return null;

        List<String> raw = itemService.getGemSlots(baseItem);
        if (raw == null) raw = new ArrayList<>();

        // The slot list is padded with "empty" or cut to the socket count. Example: 3 sockets with
        // [ruby] give [ruby, empty, empty]; 2 sockets with [a, b, c] give [a, b].
        List<String> slots = new ArrayList<>(raw);
        while (slots.size() < sockets) slots.add("empty");
        if (slots.size() > sockets) slots = new ArrayList<>(slots.subList(0, sockets));

        // Remove the first filled socket, starting from index 0.
        int removeIndex = -1;
        for (int i = 0; i < slots.size(); i++) {
            String s = slots.get(i);
            // Null, blank and "empty" in any letter case all count as an empty socket.
            if (s != null && !s.isBlank() && !s.equalsIgnoreCase("empty")) {
                removeIndex = i;
                break;
            }
        }
        if (removeIndex == -1) return null;

        // The result is always one item, whatever the input stack size.
        ItemStack out = baseItem.clone();
        out.setAmount(1);

        slots.set(removeIndex, "empty");
        // The normalized socket count and slot list are written, then the lore is rebuilt in the
        // viewer's locale so the text matches the edited slots.
        itemService.setSockets(out, sockets);
        itemService.setGemSlots(out, slots);
        itemService.rebuildLore(out, locale, null);

        return new Op(out);
    }

    private void syncTemporaryRecipe(Player viewer, ItemStack input, ItemStack result, String locale) {
        if (viewer == null || !itemService.isValid(input) || !itemService.isValid(result)) return;

        ItemStack exact = input.clone();
        exact.setAmount(1);
        ItemStack out = result.clone();
        out.setAmount(1);

        // The fingerprint joins the serialized single input, the locale and the serialized single
        // result; when it matches the stored one, no new key or recipe is made.
        String fingerprint = exact.serialize().toString() + "|" + locale + "|" + out.serialize().toString();
        ActiveRecipe current = activeRecipes.get(viewer.getUniqueId());
        if (current != null && fingerprint.equals(current.fingerprint)) return;

        // The previous entry is dropped before the new recipe replaces it.
        clearRecipe(viewer.getUniqueId());

        // Example key: the plugin namespace, then "gem_unsocket_", the player's UUID without
        // dashes, "_" and the next sequence number.
        NamespacedKey key = new NamespacedKey(plugin, "gem_unsocket_"
                + viewer.getUniqueId().toString().replace("-", "")
                + "_"
                + seq.incrementAndGet());

        // ExactChoice makes the recipe match only an item equal to the single-item input copy.
        StonecuttingRecipe recipe = new StonecuttingRecipe(key, out, new RecipeChoice.ExactChoice(exact));
        activeRecipes.put(viewer.getUniqueId(), new ActiveRecipe(key, fingerprint, recipe));
    }

    private void clearRecipe(UUID playerId) {
        if (playerId == null) return;
        activeRecipes.remove(playerId);
    }

    /**
     * Registers a reflective handler for Paper's stonecutter recipe select event, if present.
     * Returns whether the hook was registered.
     */
    private boolean hookPaperStonecutterSelectEvent() {
        try {
            // On servers without this Paper event class, Class.forName throws and the catch
            // returns false.
            Class<? extends Event> clazz = (Class<? extends Event>) Class.forName("io.papermc.paper.event.player.PlayerStonecutterRecipeSelectEvent");

            // The executor skips players in disabled worlds and wraps any reflection failure in an
            // EventException.
            EventExecutor executor = (listener, event) -> {
                try {
                    Method getPlayer = event.getClass().getMethod("getPlayer");
                    Object player = getPlayer.invoke(event);
                    if (player instanceof Player p && plugin.configService().isWorldDisabled(p.getWorld())) {
                        return;
                    }
                    onPaperStonecutterRecipeSelect(event);
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };

            // Registered at HIGHEST with ignoreCancelled true, the same as the annotated handlers.
            Bukkit.getPluginManager().registerEvent(
                    clazz,
                    this,
                    EventPriority.HIGHEST,
                    executor,
                    plugin,
                    true
            );

            plugin.getLogger().info("[Gems] Paper stonecutter select hook enabled.");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void onPaperStonecutterRecipeSelect(Object event) {
        if (!paperStonecutterSelectAvailable) return;
        if (event == null) return;

        try {
            // Methods are looked up by name on each call; any failure is swallowed and the event
            // is left unchanged.
            Method getPlayer = event.getClass().getMethod("getPlayer");
            Method getStonecutterInventory = event.getClass().getMethod("getStonecutterInventory");
            Method setStonecuttingRecipe = event.getClass().getMethod("setStonecuttingRecipe", StonecuttingRecipe.class);

            Object playerObj = getPlayer.invoke(event);
            Object invObj = getStonecutterInventory.invoke(event);
            if (!(playerObj instanceof Player p)) return;
            if (!(invObj instanceof StonecutterInventory inv)) return;

            ItemStack input = inv.getItem(0);
            if (!itemService.isValid(input)) {
                clearRecipe(p.getUniqueId());
                return;
            }

            String locale = viewerLocale(p);
            Op op = computeRemoval(locale, input);
            if (op == null) {
                clearRecipe(p.getUniqueId());
                return;
            }

            // Syncing first and then reading the map back hands the event the stored recipe
            // instance when the fingerprint has not changed.
            syncTemporaryRecipe(p, input, op.result, locale);
            ActiveRecipe active = activeRecipes.get(p.getUniqueId());
            if (active != null && active.recipe != null) {
                setStonecuttingRecipe.invoke(event, active.recipe);
            }
        } catch (Throwable ignored) {
        }
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static Player firstViewer(StonecutterInventory inv) {
        // Non-player human entities are skipped, and null is returned when no Player is viewing.
        for (HumanEntity he : inv.getViewers()) {
            if (he instanceof Player p) return p;
        }
        return null;
    }

    private static String viewerLocale(Player p) {
        if (p == null) return "en_us";
        String loc = p.getLocale();
        if (loc == null || loc.isBlank()) return "en_us";
        // Normalizes the locale, for example "en-US" becomes "en_us".
        return loc.toLowerCase().replace('-', '_');
    }

    /**
     * Stores the recipe key, the fingerprint used to spot changes, and the recipe object.
     */
    private record ActiveRecipe(NamespacedKey key, String fingerprint, StonecuttingRecipe recipe) {
    }
}
