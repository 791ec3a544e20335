/*
 * Carries out clicks on station slots by hand instead of letting the server move items. Each
 * handler cancels the event first and then moves items itself, using a predicate for what may go
 * in and a per-slot limit on stack size. click handles a click on one top-inventory slot, and
 * shiftIn handles a shift-click that sends a stack from the player's inventory into a range of
 * slots.
 */
package draratec.theosis.modules.arcanedecomposition;

import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Explicit click and shift-click transfers between a station inventory and the player. */
final class ArcaneInventoryTransfers {
    private ArcaneInventoryTransfers() {
    }

    /**
     * Null, air and stacks with zero or fewer items all count as empty.
     */
    static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    /**
     * Returns null for a zero amount, so passing the result to setItem clears the slot.
     */
    static ItemStack amount(ItemStack template, int amount) {
        if (amount <= 0 || empty(template)) {
            return null;
        }
        ItemStack copy = template.clone();
        copy.setAmount(amount);
        return copy;
    }

    static void click(
            InventoryClickEvent event,
            Player player,
            Inventory top,
            int slot,
            Predicate<ItemStack> allowedIn,
            int inputLimit
    ) {
        // Cancelled before anything else so the server's own move is never applied on top of this
        // one.
        event.setCancelled(true);
        ItemStack current = top.getItem(slot);
        ItemStack cursor = event.getCursor();

        boolean shift = event.isShiftClick();
        if (shift) {
            if (empty(current)) {
                return;
            }
            // A single stack is added, so there is at most one leftover entry, and it goes back
            // into the slot.
            Map<Integer, ItemStack> overflow = player.getInventory().addItem(current.clone());
            top.setItem(slot, overflow.isEmpty() ? null : overflow.values().iterator().next());
            return;
        }

        boolean left = event.isLeftClick();
        boolean right = event.isRightClick();
        // Click types that are neither left nor right do nothing.
        if (!left && !right) {
            return;
        }
        if (empty(cursor)) {
            if (empty(current)) {
                return;
            }
            // A right click takes half, rounded up: 5 takes 3 and leaves 2, and 1 takes 1 and
            // leaves the slot empty.
            int take = right ? (current.getAmount() + 1) / 2 : current.getAmount();
            player.setItemOnCursor(amount(current, take));
            top.setItem(slot, amount(current, current.getAmount() - take));
            return;
        }
        // Only placing is filtered; taking items out works for any item.
        if (!allowedIn.test(cursor)) {
            return;
        }

        // With a limit of 16 and a stack size of 64, no slot holds more than 16.
        int maximum = Math.min(inputLimit, cursor.getMaxStackSize());
        if (empty(current) || current.isSimilar(cursor)) {
            int existing = empty(current) ? 0 : current.getAmount();
            int room = Math.max(0, maximum - existing);
            // A right click places one item. With 15 already in the slot and a maximum of 16,
            // either click moves 1.
            int move = Math.min(room, right ? 1 : cursor.getAmount());
            if (move == 0) {
                return;
            }
            top.setItem(slot, amount(cursor, existing + move));
            player.setItemOnCursor(amount(cursor, cursor.getAmount() - move));
            return;
        }
        // Different items swap only when the whole cursor stack fits under the limit; otherwise
        // the click does nothing.
        if (cursor.getAmount() <= maximum) {
            top.setItem(slot, cursor.clone());
            player.setItemOnCursor(current.clone());
        }
    }

    static void shiftIn(
            InventoryClickEvent event,
            Inventory top,
            int firstInputSlot,
            int endSlot,
            Predicate<ItemStack> allowedIn,
            int inputLimit
    ) {
        event.setCancelled(true);
        ItemStack moving = event.getCurrentItem();
        if (empty(moving) || !allowedIn.test(moving)) {
            return;
        }
        int remaining = moving.getAmount();
        // Pass 0 tops up matching stacks and pass 1 fills empty slots, so matching stacks are
        // filled before new ones are started.
        for (int pass = 0; pass < 2 && remaining > 0; pass += 1) {
            for (int slot = firstInputSlot; slot < endSlot && remaining > 0; slot += 1) {
                ItemStack current = top.getItem(slot);
                if (pass == 0 && (empty(current) || !current.isSimilar(moving))) {
                    continue;
                }
                if (pass == 1 && !empty(current)) {
                    continue;
                }
                int existing = empty(current) ? 0 : current.getAmount();
                int room = Math.max(
                        0,
                        Math.min(inputLimit, moving.getMaxStackSize()) - existing
                );
                int move = Math.min(remaining, room);
                if (move == 0) {
                    continue;
                }
                top.setItem(slot, amount(moving, existing + move));
                remaining -= move;
            }
        }
        // The source slot gets what is left, or is cleared: 20 items with a limit of 16 and two
        // empty slots put 16 and 4 into them and empty the source.
        event.getClickedInventory().setItem(event.getSlot(), amount(moving, remaining));
    }
}
