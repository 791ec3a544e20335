/*
 * Makes the arcane anvil craft in crafting grids. onPrepare sets or clears the shown result each
 * time the grid changes, and onTake hands out the result when the grid matches but the server's
 * recipe did not. onTake then removes one of each ingredient per item given and refreshes the
 * result. Both handlers check config.active() and recipe.matchesMatrix, so the item disappears
 * once the feature is turned off.
 */
package draratec.theosis.modules.arcaneanvil;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;

final class ArcaneAnvilCraftListener implements Listener {

    private final ArcaneAnvilConfig config;
    private final ArcaneAnvilRecipe recipe;

    ArcaneAnvilCraftListener(ArcaneAnvilConfig config, ArcaneAnvilRecipe recipe) {
        this.config = config;
        this.recipe = recipe;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepare(PrepareItemCraftEvent event) {
        CraftingInventory inv = event.getInventory();
        if (!config.active() || !recipe.matchesMatrix(inv)) {
            // When the feature is off or the grid does not match, the result is cleared only if it
            // came from this recipe or is an arcane anvil item. Results of unrelated recipes are
            // left untouched.
            if (!recipe.isRecipe(event.getRecipe()) && !recipe.isArcaneAnvilItem(inv.getResult())) {
                return;
            }
            inv.setResult(null);
            return;
        }
        // Viewers that are not players pass a null locale to buildItem.
        String locale = event.getView().getPlayer() instanceof Player player
                ? player.getLocale() : null;
        inv.setResult(recipe.buildItem(locale));
    }

    // Takes the crafted result by hand when the server's own recipe is not the one matched.
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTake(InventoryClickEvent event) {
        // Only clicks on raw slot 0, the result slot of a crafting view's top inventory, made by a
        // player, are handled.
        if (event.isCancelled()
                || event.getSlotType() != InventoryType.SlotType.RESULT
                || !(event.getView().getTopInventory() instanceof CraftingInventory inv)
                || event.getRawSlot() != 0
                || !(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        boolean own = recipe.isArcaneAnvilItem(inv.getResult());
        // A leftover arcane result, or a result from this recipe, cannot be taken while the grid
        // no longer qualifies.
        if (!config.active() || !recipe.matchesMatrix(inv)) {
            if (own || recipe.isRecipe(inv.getRecipe())) {
                event.setCancelled(true);
            }
            return;
        }
        // When the server's own recipe matched, normal crafting handles the click and consumption.
        if (recipe.isRecipe(inv.getRecipe())) {
            return;
        }
        if (!own) {
            return;
        }
        // From here the item is moved by hand, so the default click is cancelled. Click types
        // other than plain or shift left/right are only blocked.
        event.setCancelled(true);
        ClickType click = event.getClick();
        boolean shift = click == ClickType.SHIFT_LEFT
                || click == ClickType.SHIFT_RIGHT;
        if (!shift && click != ClickType.LEFT && click != ClickType.RIGHT) {
            return;
        }
        ItemStack result = recipe.buildItem(player.getLocale());
        ItemStack[] matrix = inv.getMatrix();
        int crafts = 1;
        // Shift-click crafts as many as the smallest ingredient stack allows, capped by free room.
        // Stacks of 5 and 3 with room for 2 results give 2.
        if (shift) {
            crafts = Integer.MAX_VALUE;
            for (ItemStack ingredient : matrix) {
                if (ingredient == null || ingredient.getType().isAir()) {
                    continue;
                }
                crafts = Math.min(crafts, ingredient.getAmount());
            }
            crafts = Math.min(crafts, capacity(player.getInventory().getStorageContents(), result));
        } else {
            ItemStack cursor = player.getItemOnCursor();
            // A plain click stops if the cursor holds a different item or already holds a full
            // stack of the result.
            if (cursor != null && !cursor.getType().isAir() && (!cursor.isSimilar(result) || cursor.getAmount() >= result.getMaxStackSize())) {
                return;
            }
        }
        if (crafts <= 0) {
            return;
        }
        if (shift) {
            int remaining = crafts;
            int crafted = 0;
            // Items are added in batches no larger than one stack. At the first overflow the loop
            // stops and counts only what fit, so ingredients are charged for items actually given.
            while (remaining > 0) {
                ItemStack batch = result.clone();
                int amount = Math.min(remaining, result.getMaxStackSize());
                batch.setAmount(amount);
                int overflow = player.getInventory().addItem(batch).values().stream()
                        .mapToInt(ItemStack::getAmount)
                        .sum();
                crafted += amount - overflow;
                if (overflow != 0) {
                    break;
                }
                remaining -= amount;
            }
            crafts = crafted;
        } else {
            ItemStack cursor = player.getItemOnCursor();
            // The cursor grows by one. The earlier check ensured any cursor item is the same kind
            // and below a full stack.
            result.setAmount(cursor == null || cursor.getType().isAir() ? 1 : cursor.getAmount() + 1);
            player.setItemOnCursor(result);
        }
        if (crafts == 0) {
            return;
        }
        // Consume one of each ingredient per item crafted.
        for (int index = 0; index < matrix.length; index++) {
            ItemStack ingredient = matrix[index];
            if (ingredient == null || ingredient.getType().isAir()) {
                continue;
            }
            // A stack of 3 with 2 crafts keeps 1. A stack of 2 or fewer is emptied.
            int remaining = ingredient.getAmount() - crafts;
            matrix[index] = remaining <= 0 ? null : ingredient.clone();
            if (matrix[index] != null) {
                matrix[index].setAmount(remaining);
            }
        }
        inv.setMatrix(matrix);
        // The result is rebuilt only if the leftover ingredients still match.
        inv.setResult(recipe.matchesMatrix(inv) ? recipe.buildItem(player.getLocale()) : null);
    }

    // How many of the result still fit into the given storage slots.
    private static int capacity(ItemStack[] storage, ItemStack result) {
        int amount = 0;
        for (ItemStack item : storage) {
            if (item == null || item.getType().isAir()) {
                amount += result.getMaxStackSize();
            } else if (item.isSimilar(result)) {
                amount += Math.max(0, result.getMaxStackSize() - item.getAmount());
            }
        }
        return amount;
    }
}
