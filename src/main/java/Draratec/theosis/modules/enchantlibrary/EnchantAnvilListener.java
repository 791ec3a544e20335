/*
 * Takes over anvil use when a library enchant book is in an input slot and the anvil counts as a
 * plugin operation. On prepare it shows the computed result and level cost, or an empty result. On
 * a click in the output slot it rebuilds the operation from the current inputs and performs the
 * whole transaction itself, cancelling the vanilla one. Both handlers treat a null from computeOp
 * as a rejected pair.
 */
package draratec.theosis.modules.enchantlibrary;

import draratec.theosis.util.anvil.AnvilOperationUtil;
import draratec.theosis.util.anvil.AnvilTransactionSupport;

import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;

public final class EnchantAnvilListener implements Listener {
    private final EnchantAnvilOperationService operations;
    private final AnvilOperationUtil anvilOps;

    public EnchantAnvilListener(EnchantLibraryService svc) {
        this.operations = new EnchantAnvilOperationService(svc);
        this.anvilOps = new AnvilOperationUtil(null, null, svc);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPrepare(PrepareAnvilEvent e) {
        AnvilInventory inv = e.getInventory();
        if (!anvilOps.isTheosisOperation(inv)) return;
        if (!operations.hasAnyLibraryBook(inv)) return;

        EnchantAnvilOperationService.Op op = operations.computeOp(inv);
        // A rejected pair gets an empty result and zero shown cost, so nothing can be taken from
        // the output slot.
        if (op == null) {
            e.setResult(null);
            AnvilTransactionSupport.setShownCost(inv, 0);
            return;
        }

        e.setResult(op.result().clone());
        AnvilTransactionSupport.setShownCost(inv, op.levelCost());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!(e.getInventory() instanceof AnvilInventory inv)) return;

        // Raw slot 2 is the anvil's output slot; clicks on the inputs or on the player inventory
        // are left to vanilla.
        if (e.getRawSlot() != 2) return;
        if (!anvilOps.isTheosisOperation(inv)) return;
        if (!operations.hasAnyLibraryBook(inv)) return;

        // The operation is recomputed here instead of reusing the prepared one, so the item and
        // cost match the inputs at click time.
        EnchantAnvilOperationService.Op op = operations.computeOp(inv);
        if (op == null) {
            e.setCancelled(true);
            inv.setItem(2, null);
            AnvilTransactionSupport.setShownCost(inv, 0);
            p.playSound(p, Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        ItemStack cursor = e.getCurrentItem();
        // An empty output slot returns without cancelling the event.
        if (cursor == null || cursor.getType().isAir()) return;

        // Creative players skip both the level check and the level deduction.
        if (p.getGameMode() != GameMode.CREATIVE && p.getLevel() < op.levelCost()) {
            e.setCancelled(true);
            p.playSound(p, Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        // The event is cancelled before delivery so vanilla does not also move the output; the
        // steps below hand out the item, charge levels and consume the inputs.
        e.setCancelled(true);
        ItemStack out = op.result().clone();
        out.setAmount(1);

        AnvilTransactionSupport.giveResultToPlayer(e, p, out);
        if (p.getGameMode() != GameMode.CREATIVE) {
            p.setLevel(Math.max(0, p.getLevel() - op.levelCost()));
        }

        // One item is taken from each input, then the output and shown cost are cleared so a stale
        // result cannot be taken again.
        AnvilTransactionSupport.consumeOne(inv, 0);
        AnvilTransactionSupport.consumeOne(inv, 1);
        inv.setItem(2, null);
        AnvilTransactionSupport.setShownCost(inv, 0);
        AnvilTransactionSupport.damageAnvil(inv, 0.12);

        p.playSound(p, Sound.BLOCK_ANVIL_USE, 0.7f, 1.0f);
    }
}
