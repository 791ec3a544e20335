/*
 * Static helpers for the effects of a finished anvil operation: delivering the result, using up
 * inputs, showing the level cost, reading the rename text and wearing down the anvil block. Calls
 * on the anvil inventory that may throw are wrapped, so a failure is ignored rather than aborting
 * the operation.
 */
package draratec.theosis.util.anvil;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class AnvilTransactionSupport {

    private AnvilTransactionSupport() {}

    /**
     * Only a plain click with an empty cursor puts the result on the cursor; a shift-click or an
     * occupied cursor sends it to the inventory.
     */
    public static void giveResultToPlayer(InventoryClickEvent event,
                                          Player player,
                                          ItemStack out) {
        if (event.isShiftClick()) {
            giveResultToPlayer(player, out);
            return;
        }

        ItemStack cursor = event.getCursor();
        if (cursor == null || cursor.getType().isAir()) {
            event.setCursor(out);
            return;
        }

        giveResultToPlayer(player, out);
    }

    public static void giveResultToPlayer(Player player, ItemStack out) {
        // addItem returns the stacks that did not fit; each is dropped at the player so none is
        // lost.
        var rest = player.getInventory().addItem(out);
        for (ItemStack it : rest.values()) {
            if (it != null && !it.getType().isAir()) {
                player.getWorld().dropItemNaturally(player.getLocation(), it);
            }
        }
    }

    public static void consumeOne(Inventory inv, int slot) {
        ItemStack it = inv.getItem(slot);
        if (it == null || it.getType().isAir()) {
            return;
        }

        // A stack of one is cleared to null; larger stacks shrink by one and are written back to
        // the slot.
        if (it.getAmount() <= 1) {
            inv.setItem(slot, null);
        } else {
            it.setAmount(it.getAmount() - 1);
            inv.setItem(slot, it);
        }
    }

    public static void setShownCost(AnvilInventory inv, int levelCost) {
        try {
            // Negative costs show as 0. The maximum becomes at least 40 and never below the cost:
            // cost 55 sets maximum 55, while cost 10 keeps 40. If setRepairCost throws, the
            // maximum is left unset.
            inv.setRepairCost(Math.max(0, levelCost));
            try {
                inv.setMaximumRepairCost(Math.max(40, levelCost));
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
    }

    public static String safeRenameText(AnvilInventory inv) {
        if (inv == null) {
            return null;
        }
        try {
            String value = inv.getRenameText();
            // Null, blank text and any exception all give null, so callers test only for null.
            return (value == null || value.isBlank()) ? null : value;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static void damageAnvil(AnvilInventory inv, double breakChance) {
        final Location loc;
        try {
            loc = inv.getLocation();
        } catch (Throwable ignored) {
            return;
        }
        if (loc != null) {
            damageAnvil(loc, breakChance);
        }
    }

    public static boolean isAnvil(Material type) {
        return type == Material.ANVIL
                || type == Material.CHIPPED_ANVIL
                || type == Material.DAMAGED_ANVIL;
    }

    public static void damageAnvil(Location loc, double breakChance) {
        Block block = loc.getBlock();
        Material type = block.getType();
        if (!isAnvil(type)) {
            return;
        }
        // Math.random lies in [0, 1), so a chance of 0.12 proceeds on rolls up to 0.12, and 1 or
        // more always proceeds.
        if (Math.random() > breakChance) {
            return;
        }

        // Degrade one stage; a damaged anvil breaks
        if (type == Material.ANVIL) {
            block.setType(Material.CHIPPED_ANVIL);
        } else if (type == Material.CHIPPED_ANVIL) {
            block.setType(Material.DAMAGED_ANVIL);
        } else {
            block.setType(Material.AIR);
        }
    }
}
